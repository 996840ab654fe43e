package com.sun.srs.tunneling.util.misc;

/**
 * This class is the base class for tunnel service exceptions. It also specifies
 * a helpful set of exception codes. 
 */
public class TunnelServiceException extends Exception
{
	/**
	 * Nobody knows why the exception occured.
	 */
	public final static int UNKNOWN				= 0;

	/**
	 * The property file for a service cannot be read for some reason.
	 */
	public final static int PROPS_FILE_READ_ERROR	= 1;

	/**
	 * The specified host of the server on which the authentication, authorization,
	 * or tunnel service for a  user/password/token cannot be found. 
	 */
	public static final int UNKNOWN_SERVER_HOST 	= 2;

	/**
	 * An exception occured in the SSL Socket Factory. 
	 */
	public static final int SSL_CERTIFICATE_ERROR	= 3;

	/**
	 * The tunnel service is waiting for its required login message to arrive,
	 * but does not get it within the required time. 
	 */
	public static final int LOGIN_MSG_TIMEOUT= 4;

	/**
	 * Authentication of login user/password has failed. 
	 */
	public static final int AUTHENTICATION_FAILED= 5;

	/**
	 * Authorization of login user has failed. 
	 */
	public static final int AUTHORIZATION_FAILED= 6;

	/**
	 * An exception occured on the server side trying to process an auth related 
	 * connection.
	 */
	public static final int AUTH_SYSTEM_ERROR= 7;

	/**
	 * An invalid login token was detected. 
	 */
	public static final int TOKEN_VALIDATION_ERROR= 8;

	/**
	 * This attempted connection has been embargoed. 
	 */
	public static final int EMBARGOED_ERROR= 9;

	/**
	 * No argument constructor.
	 */
	public TunnelServiceException(){}

	/**
	 * Constructor with a message argument.
	 * @param message The exception message.
	 */
	public TunnelServiceException(String message)
	{
		// Constructors without an error code leave errorCode at UNKNOWN (0).
		super(message);
	}

	/**
	 * Constructor with a message and an int for errorcode.
	 * @param message The exception message.
	 * @param ecode The error code. 
	 */
	public TunnelServiceException(String message, int ecode)
	{
		super(message);
		// The field initializer runs after super() and before this body, so this assignment
		// replaces UNKNOWN. Any int is accepted, not only the codes defined above.
		errorCode= ecode;
	}

	/**
	 * Constructor with a message and throwable.
	 * @param message The exception message.
	 * @param cause The throwable 
	 */
	public TunnelServiceException(String message, Throwable cause)
	{
		// The cause is chained and returned by getCause().
		super(message, cause);
	}

	/**
	 * Constructor with a message, throwable & int for errorcode.
	 * @param message The exception message.
	 * @param cause The throwable 
	 * @param ecode The error code. 
	 */
	public TunnelServiceException(String message, Throwable cause, int ecode)
	{
		super(message, cause);
		errorCode= ecode;
	}

	/**
	 * Constructor with a throwable.
	 * @param cause The throwable 
	 */
	public TunnelServiceException(Throwable cause)
	{
		// With only a cause, Exception sets the message to cause.toString(), or to null when the
		// cause is null.
		super(cause);
	}

	/**
	 * Constructor with a throwable and error-code.
	 * @param cause The throwable 
	 * @param ecode The error code. 
	 */
	public TunnelServiceException(Throwable cause, int ecode)
	{
		super(cause);
		errorCode= ecode;
	}
	
	/**
	 * Get the error-code for this exception.
	 * @return The error code. 
	 */
	public int getErrorCode(){ return errorCode; }

	/**
	 * Set the error-code for this exception.
	 * @param ecode The error code. 
	 */
	public void setErrorCode(int ecode){ errorCode= ecode; }

	/**
	 * The error code for this exception.
	 */
	private int errorCode= UNKNOWN;
}
