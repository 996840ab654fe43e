package com.sun.srs.tunneling.client.util;

import com.sun.srs.tunneling.util.security.CertsProcessor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * A connection is the low-level communications entity for the client API.
 * It represents the transport for communication between a client
 * and server.
 * It provides a communication layer using HTTP tunneling and SSL.
 *
 */
public class Connection {
    private static Logger log = Logger.getLogger("com.sun.srs." +
        "tunneling.client.util.Connection.class");

    /**
     * The private key password to use when working with a client authentication 
     * connection.
     */
    private static final String RSA_PRIVATE_KEY_PASSWORD = "    ";
    
    /**
     * Representation of the unknown state, useful only during initialization
     */
    public static final int CONNECTION_STATE_UNKNOWN = 0;
    
    /**
     * The Connection class is in the process of disconnecting
     */
    public static final int CONNECTION_STATE_DISCONNECTING = 1;
    
    /**
     * The Connection class is not connected
     */
    public static final int CONNECTION_STATE_DISCONNECTED = 2;
    
    /**
     * The Connection class is in the process of connecting
     */
    public static final int CONNECTION_STATE_CONNECTING = 3;
    
    /**
     * The Connection class is connected and not performing SSL
     */
    public static final int CONNECTION_STATE_CONNECTED_UNSECURE = 4;
    
    /**
     * The Connection class is connected and performing SSL
     */
    public static final int CONNECTION_STATE_CONNECTED_SECURE = 5;
    
    /**
     * The FQDN name or IP address (in string format) of the host to connect to.
     */    
    private String destHost;
    
    /**
     * The integer number of the port on the specified destHost to
     * connect to.
     */
    private int destPort;
    
    /**
     * The FQDN name or IP address (in string format) of the
     * HTTP proxy that must be used for tunneling.
     */
    private String proxyHost;
    
    /**
     * The integer number of the port on the specified proxyHost that   
     * must be used for tunneling.
     */    
    private int proxyPort;
    
    /**
     * The user name to authenticate to proxy with.
     */
    private String proxyUser;
    
    /**
     * The password to authenticate to proxy with.
     */
    private String proxyPasswd;
        
    /**
     * The indicator of whether this is a direct non-tunneling connection or
     * whether this is an HTTPTunneling connection, where direct with a
     * value of true indicate a direct connection, and false indicates HTTPTunnelin
     */
    private boolean directConnection;
    
    /**
     * Indicates whether this is a secure connection (using SSL)
     */
    private boolean secureConnection;
    
    /**
     * Indicates whether this connection requires client authentication
     */
    private boolean clientAuthentication;
    
    /**
     * The reference to the socket that this connection is using to communicate with the server.
     * Note that this socket can be a plain socket or secure socket (SSL).
     */
    private Socket socket;
    
    /**
     * The buffered input stream from the server.
     * After the Connection.disconnect() call has been made, it is null.
     */
    private InputStream inputStream;
    
    /**
     * The buffered output stream to the server.
     * After the Connection.disconnect() call has been made, it is null.
     */
    private OutputStream outputStream;
    
    /**
     * Indicates the current state of this connection
     */
    private int state;

    
    /**
     * Creates an unconnected Connection instance between the
     * client and the specific values in the supplied parameters using
     * default values for username and password.
     *
     * @param destHost - The DNS qualified name of the host that the Connection instance
     *         is to be made with.
     *
     * @param destPort - The TCP port number on the specified destHost to establish a connection
     *         with.
     *
     * @param proxyHost - The DNS qualified name of the host of the HTTP proxy
     *         which will be used to establish the connection to the destHost.
     *         If directConnection is specified as <code>true</code>, this parameter is ignored.
     *
     * @param proxyPort - The TCP port number on the specified proxyHost to establish a tunneling
     *         connection with.  If directConnection is specified as <code>true</code> or
     *         the connection will not be established through an HTTP proxy, this parameter
     *         is ignored.
     *
     * @param directConnection -  If true, a connection directly with the destHost will be established.
     *
     * @param secureConnection -  If true, a secure connection (using SSL) will be established.
     *
     * @param clientAuthentication - If true, client authentication using customer certs will be done.
     *
     */
    public Connection(String destHost, int destPort, String proxyHost, int proxyPort,
           boolean directConnection, boolean secureConnection, boolean clientAuthentication) {
        // The short form passes empty strings for the proxy user and password, not null.
        this(destHost, destPort, proxyHost, proxyPort, "", "", directConnection, secureConnection, 
             clientAuthentication);
    }
    
    /**
     * Creates an unconnected Connection instance between the
     * client and the specific values in the supplied parameters.
     *
     * @param destHost - The DNS qualified name of the host that the Connection instance
     *         is to be made with.
     *
     * @param destPort - The TCP port number on the specified destHost to establish a connection 
     *         with.
     *
     * @param proxyHost - The DNS qualified name of the host of the HTTP proxy
     *         which will be used to establish the connection to the destHost.
     *         If directConnection is specified as <code>true</code>, this parameter is ignored.
     *
     * @param proxyPort - The TCP port number on the specified proxyHost to establish a tunneling
     *         connection with.  If directConnection is specified as <code>true</code> this 
     *         parameter is ignored.
     *
     * @param proxyUser - The Auth username for the proxy.  If either proxyUser or
     *       proxyPasswd is null, no attempt to Auth against the proxy will be made.
     * 
     * @param proxyPasswd - The Auth password for the proxy.  Used to Auth the proxyUser
     *       against the proxy.  If either proxyUser or proxyPasswd is null,
     *       no attempt to Auth against the proxy will be made.
     *
     * @param directConnection -  <code>true</code> will be established a connection
     *         directly with the destHost.  Otherwise, a tunneled connection
     *         will be established with the destHost using the specified
     *         proxyHost and proxyPort.
     *
     * @param secureConnection -  If <code>true</code> a secure connection (using SSL) will
     *         be established.
     *
     * @param clientAuthentication - If <code>true</code> client authentication using 
     *         customer certs will be done.
     *
     */
    public Connection(String destHost, int destPort, String proxyHost, int proxyPort,
            String proxyUser, String proxyPasswd,
            boolean directConnection, boolean secureConnection, boolean clientAuthentication) {

        log.log(Level.FINEST, "In Connection()");

        StringBuffer sb = new StringBuffer();
        sb.append("\n<Connection>\n");
        sb.append("\tdestHost: " + destHost + "\n");
        sb.append("\tdestPort: " + destPort + "\n");
        sb.append("\tproxyHost: " + proxyHost + "\n");
        sb.append("\tproxyPort: " + proxyPort + "\n");
        // proxyPasswd is left out of this log entry.
        sb.append("\tproxyUser: " + proxyUser + "\n");
        sb.append("\tdirectConnection: " + directConnection + "\n");
        sb.append("\tsecureConnection: " + secureConnection + "\n");
        sb.append("\tclientAuthentication: " + clientAuthentication + "\n");
        sb.append("</Connection>\n");

        log.log(Level.FINE, sb.toString());
        
        if (destHost == null || destHost.length() == 0) {
            throw new IllegalArgumentException("A destHost must be specified");
        }
        // Ports below 80 are rejected, and there is no upper bound check here. The proxy port is
        // checked only for tunneling connections, where it is actually used.
        if (destPort < 80) {
            throw new IllegalArgumentException("destPort must be a positive number greater than or equal to 80");
        }
        if (!directConnection) {
            if (proxyHost == null || proxyHost.length() == 0) {
                throw new IllegalArgumentException("A proxyHost must be specified for a tunneling connection");
            }
            if (proxyPort < 80) {
                throw new IllegalArgumentException("proxyPort must be a positive number greater than or equal to 80");
            }
        }
        
        this.destHost = destHost;
        this.destPort = destPort;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPasswd = proxyPasswd;
        this.directConnection = directConnection;
        this.secureConnection = secureConnection;
        this.clientAuthentication = clientAuthentication;
        this.inputStream = null;
        this.outputStream = null;
        this.socket = null;
        this.state = CONNECTION_STATE_DISCONNECTED;

    }
    
    /**
     * Return the connections current socket state.  Note that the
     * connections state can change at any time as a result of receiving
     * a socket close exception or it may have been closed by a call
     * to the disconnect method on the Connection.
     *
     * @return connection state as defined by this class.
     */
    public int getConnectionState() {
        log.log(Level.FINEST, "getConnectionState call returned: " + state);
        return state;
    }
    
    /**
     * Return the connections current socket state.  Note that the
     * connections state can change at any time as a result of receiving
     * a socket close exception or it may have been closed by a call
     * to the disconnect method on the Connection.
     *
     * @return A boolean value indicating whether this is connection connected (true) or
     *         disconnected (false).
     */
    public boolean isConnected() {
        boolean result = false;
        // Only the two connected states count. CONNECTING and DISCONNECTING report false, so the
        // stream getters return null during those phases.
        if ((state == Connection.CONNECTION_STATE_CONNECTED_UNSECURE)
            || (state == Connection.CONNECTION_STATE_CONNECTED_SECURE)) {
                result = true;
        } 
        log.log(Level.FINEST, "isConnected call returned: " + result);
        return result;
    }
    
    /**
     * Attempts to connect the Connection instance using the
     * parameters supplied at its creation.  If directConnection is in effect
     * and a failure occurs, an exception is thrown.  If proxied connect is in
     * effect and a failure occurs trying to connect using the specified proxyHost
     * and proxyPort.  If either the specified host (destHost) is not available, or the proxyHost  
     * are not an UnknownHostException will be thrown.
     *
     * @exception UnknownHostException  if the IP address of a host could not be determined.
     * @exception IOException  if a general I/O failure occurs while creating the connection
     *         (e.g. specified host or port are unreachable)
     */
    public synchronized void connect(URL customerCert, URL caCert)
        throws UnknownHostException ,IOException {

        log.log(Level.FINEST, "connect called with customerCert: " + customerCert + " and caCert: " + caCert);

        // Only the two connected states block a new connect. A connection left in any other state
        // may be connected again.
        if (isConnected()) {
            throw new IllegalStateException("connect called on already established connection");
        }

        SSLSocketFactory factory = null;
        if (secureConnection) {
            factory = getSSLSocketFactory(customerCert, caCert);
        }
        
        // The factory is built before the state changes, so an SSLException from
        // getSSLSocketFactory leaves the state as it was. Failures after this point are reset to
        // DISCONNECTED by the catch block.
        state = CONNECTION_STATE_CONNECTING;

        try {
            if (directConnection) {
                socket = createSocket(destHost, destPort, factory, secureConnection);
            } else {
                // Tunneling, create a plain socket to the proxy first
                socket = new Socket(proxyHost, proxyPort);
                // A false return covers both I/O failures and a non-200 reply. Throwing here sends
                // control to the catch block, which closes the proxy socket.
                if (!doTunnelHandshake(socket, destHost, destPort)) {
                    //TODO: L10N
                    throw new IOException("HTTP Tunneling could not be established. Please verify the HTTP parameter values specified " +
                        " in client.properties file.");
                }
            
                //Now change connection accordingly.
                if (secureConnection) {
                    // Layering TLS over the proxy socket must come after the CONNECT reply,
                    // because the proxy only relays raw bytes once it has answered. Passing
                    // destHost makes the TLS session and the certificate check refer to the
                    // server, not the proxy. With autoClose true, closing the SSL socket also
                    // closes the proxy socket underneath.
                    socket = (SSLSocket)factory.createSocket(socket, destHost, destPort, true);
                }

            }

       
            // The streams are taken from the final socket, so in the tunneled secure case they
            // carry encrypted traffic over the tunnel. Doing this before the replacement would
            // bypass TLS.
            inputStream = new BufferedInputStream(socket.getInputStream(), 327768);
            outputStream = new BufferedOutputStream(socket.getOutputStream(), 32768);

            if (secureConnection) {

                ((SSLSocket)socket).addHandshakeCompletedListener(new HandshakeCompletedListener() {
                    public void handshakeCompleted(HandshakeCompletedEvent event) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("\nSSL Handshake completed!");
                        sb.append("\n\t CipherSuite: " + event.getCipherSuite());
                        sb.append("\n\t SessionId: " + event.getSession());
                        sb.append("\n\t PeerHost: " + event.getSession().getPeerHost());
                        log.log(Level.FINEST, "connect SSL handshake: " + sb.toString());
                    }
                });
                // The server's certificate must be issued for destHost
                SSLParameters sslParameters = ((SSLSocket)socket).getSSLParameters();
                // Hostname checking has to be set before startHandshake, or the handshake would
                // finish without comparing the server certificate to destHost.
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket)socket).setSSLParameters(sslParameters);

                // Handshake now, so that a certificate problem fails the connect
                ((SSLSocket)socket).startHandshake();

                state = CONNECTION_STATE_CONNECTED_SECURE;

            } else {
                state = CONNECTION_STATE_CONNECTED_UNSECURE;
            }
        } catch (IOException e) {
            // Close what was opened, so that a failed connect leaves nothing behind
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignore) {
                }
                socket = null;
            }
            inputStream = null;
            outputStream = null;
            state = CONNECTION_STATE_DISCONNECTED;
            throw e;
        }
    }
    
    /**
     * Disconnects the current connection setting
     * the inputStream and outputStream to null.  If this Connection is not connected prior to
     * calling disconnect, an IllegalStateException is thrown.
     */
    public synchronized void disconnect() throws IOException {
        log.log(Level.FINEST, "disconnect called");
        if (!isConnected()) {
            throw new IllegalStateException("disconnect called on a connection not in a connected state");
        }
        
        // An IOException from any close below leaves the state at DISCONNECTING and the later
        // fields unreleased. In that state isConnected() is false, so a second disconnect call
        // throws IllegalStateException.
        state = CONNECTION_STATE_DISCONNECTING;
        // The buffered streams are closed before the socket, so buffered output is flushed while
        // the socket is still open.
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }

        if (outputStream != null) {
            outputStream.close();
            outputStream = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
        
        state = CONNECTION_STATE_DISCONNECTED;
        
    }
    
    /**
     *  Returns this connection's input stream.  If the connection is not in a connected
     *  state, this method returns null
     *
     *  @return This connection's input stream
     */
    public InputStream getInputStream() {
        InputStream is = null;
        // This getter is not synchronized, so it may see a state that changes right after it
        // returns. It returns null unless the connection is in a connected state.
        if (isConnected()) {
            is = inputStream;
        } 
        log.log(Level.FINEST, "getInputStream call returned: " + is);
        return is;
    }
    
    /**
     *  Returns this connection's output stream.  If the connection is not in a connected
     *  state, returns null
     *
     *  @return This connection's output stream
     */
    public OutputStream getOutputStream() {
        OutputStream os = null;
        // Returns null unless the connection is in a connected state. This getter is not
        // synchronized either.
        if (isConnected()) {
            os = outputStream;
        } 
        log.log(Level.FINEST, "getOutputStream call returned: " + os);
        return os;
    }
    
    /**
     * Opens an HTTP tunneling connection to the server using the 
     * proxyUser and proxyPasswd.
     * 
     * @param socket - the socket to use for the tunneling connection
     * @param destHost - the DNS or IP version 4 address of the host to 
     *  establish the tunneling connection with
     * @param destPort - the port number on the specified destHost to  
     *  connect to.
     * @returns a boolean value indicating whether the HTTP tunneling
     *  connection was established successfully or not.
     */
    private boolean doTunnelHandshake(Socket socket, String destHost, int destPort)
    {
        log.log(Level.FINEST, "doTunnelHandshake called");

		String msg = "CONNECT " + destHost + ":" + destPort + " HTTP/1.0\n"
                       + "User-Agent: "
                       + "Java/" + System.getProperty("java.version");
        String encodedPassword = null;
        // Basic credentials are sent only when both user and password are non-null. The value is
        // the Base64 form of "user:password" in the platform default charset.
        if (proxyUser != null && proxyPasswd != null) {
            encodedPassword = Base64.getEncoder().encodeToString((proxyUser + ":" + proxyPasswd).getBytes());
			msg += "\nProxy-Authorization: Basic " + encodedPassword;
        }
        msg += "\nContent-Length: 0";
        msg += "\nPragma: no-cache";
		msg += "\r\n\r\n";
        // Keep the proxy credentials out of the log
        String loggedMsg = (encodedPassword == null) ? msg : msg.replace(encodedPassword, "****");
        log.log(Level.FINEST, "doTunnelHandshake get: " + loggedMsg);
        
        byte b[];
        try {
            // If the JVM does not know this charset name, the platform default charset is used.
            b = msg.getBytes("ASCII7");
        } catch (UnsupportedEncodingException ignore) {
            b = msg.getBytes();
        }
        byte reply[] = new byte[200];
        int replyLen = 0;
        
        try {
            OutputStream os = socket.getOutputStream();
            InputStream is = socket.getInputStream();
        
            os.write(b);
            os.flush();

            // Read response until \r\n\r\n
            int newlinesSeen = 0;
            boolean headerDone = false;        /* Done on first newline */

			// The loop ends at the blank line that closes the proxy's header. A carriage return
			// does not reset the count, so both "\r\n\r\n" and "\n\n" end it. Any other byte
			// restarts it. The whole header is consumed, so the tunneled stream starts at the
			// first byte after it.
			while (newlinesSeen < 2) {
                int i = is.read();
                // A proxy that closes early is reported as a failure here. It is caught below and
                // becomes a false return, not an exception.
                if (i < 0) {
                    throw new IOException("Unexpected EOF from proxy");
                }
                if (i == '\n') {
                    headerDone = true;
                    ++newlinesSeen;
                } else if (i != '\r') {
                    newlinesSeen = 0;
                    // Only the status line is kept, and only its first 200 bytes. Later header
                    // lines are read and dropped.
                    if (!headerDone && replyLen < reply.length) {
                        reply[replyLen++] = (byte) i;
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "FATAL:  Unexpected excpetion occured trying to get " +
                "the streams associated with the HTTP proxy's socket", e);
            return false;
        }

        String replyStr;
        try {
            replyStr = new String(reply, 0, replyLen, "ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            replyStr = new String(reply, 0, replyLen);
        }

        // Accept a 200 status line regardless of the HTTP version in it
        if (replyStr.indexOf(" 200 ") == -1) {
            log.log(Level.WARNING, "doTunnelHandshake reply: " + replyStr);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks to see if the given string is a valid FQDN or
     * valid IP address (using IPv4)
     *
     * @param hostName the host to look up the address for
     *
     * @return true if the host looks up to a valid IP, false otherwise.
     * @exception IllegalArgumentException if hostName is empty or null
     */
    public static boolean validReachableHost(String hostName) {
        log.log(Level.FINEST, "validReachableHost called with host name: " + hostName);
        
        if (hostName == null || hostName.length() == 0) {
            throw new IllegalArgumentException("host name must be non-empty string");
        }
        
        try {
            // This only checks that the name resolves to an address, not that the host accepts
            // connections. A literal IP address string passes without a DNS lookup. Any failure,
            // including a security exception, gives false.
            InetAddress.getByName(hostName);
        } catch(Exception ignore) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns an SSLSocketFactory that is used to for secure socket creation
     * during connect method.
     *
     * @param customerCert The customer certificate to use for client authentication.
     *
     * @param caCert The CA certificate used to authenticate the
     *         public certificate from the server.
     *
     * @return  A valid SSLSocketFactory to use for the remainder of the connection.
     * @exception SSLException - upon any errors.
     */
    private SSLSocketFactory getSSLSocketFactory(URL customerCert, URL caCert)
        throws SSLException {
        log.log(Level.FINEST, "getSSLSocketFactory called with customerCert: " + customerCert +
            " and caCert: " + caCert);

        try {
            CertsProcessor cp = new CertsProcessor(customerCert, caCert);
            TrustManager[] trustManagers = cp.getTrustManagers();
            KeyManager[] keyManagers = null;
            // Key managers are loaded only for client authentication. With null key managers, no
            // client certificate is offered to the server.
            if (clientAuthentication) {
                keyManagers = cp.getKeyManagers(RSA_PRIVATE_KEY_PASSWORD);
            }
            
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use the default source of randomness.
            sslcontext.init(keyManagers, trustManagers, null);
            
            return sslcontext.getSocketFactory();
        } catch (Exception  cause) {
            log.log(Level.SEVERE, "FATAL: Unexpected exception occurred " +
                " trying to get and SSLSocketFactory. " +
                "Re-throwing as SSLException", cause);
            // Every failure is wrapped as an SSLException with the cause kept. Because
            // SSLException is an IOException, connect passes it on to its caller unchanged.
            SSLException se = new SSLException(cause.getMessage());
            se.initCause(cause);
            throw se;
        }
    }
    
    /**
     * Used to create the socket to use based on secure and direct
     * parameter specifications.
     * 
     * @param host - DNS host name or IP adddress of the host to connect to
     * @param port - TCP port number on the specified host to connect to
     * @param factory - SSLSocketFactory if doing a secure connection, otherwise
     *   this parameter is ignored
     * @param secure - create a secure connection.  If false, ignore the factory.
     */
    private Socket createSocket(String host, int port, SSLSocketFactory factory, boolean secure) throws IOException {
        // The factory is only read when secure is true. connect creates it in exactly that case,
        // so it is never null on that path.
        if (!secure) {
            return new Socket(host, port);
        }
        
        // The TLS handshake does not happen here. connect starts it explicitly after setting the
        // SSL parameters.
        return factory.createSocket(host, port);
    }
    
}
