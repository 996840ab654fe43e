package com.sun.srs.tunneling.client.api;

import com.sun.srs.tunneling.client.handlers.AuthenticationHandler;
import com.sun.srs.tunneling.client.handlers.HandlerManager;
import com.sun.srs.tunneling.client.util.AsyncWaiter;
import com.sun.srs.tunneling.client.util.ConnectionManager;
import com.sun.srs.tunneling.client.util.SrsRegistrationInfo;
import com.sun.srs.tunneling.client.util.SrsRegistrationStore;
import com.sun.srs.tunneling.util.api.TunnelMessage;
import com.sun.srs.tunneling.util.api.TunnelMessageHeader;
import com.sun.srs.tunneling.util.misc.InfraMessageTypes;
import com.sun.srs.tunneling.util.misc.InstanceNumberGenerator;
import com.sun.srs.tunneling.util.misc.TunnelServiceException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class encapsulates user related fields relevant to the tunnel user.
 */
public class TunnelUser {

    /**
     * This instance of the Logger is used to log messages emanating from
     * <code>TunnelUser.java</code>
     */
    private static Logger log =
            Logger.getLogger(
            "com.sun.srs.tunneling.client.api.TunnelUser.class");
    private String login; // i.e. username
    private String password;
    /**
     * The server's map with the INFRA_USER_OK flag removed. getFullName reads FULL_NAME from it,
     * so it must not be null.
     */
    private Map userInfo; // user data returned by the server, without "INFRA_USER_OK"

    /**
     * This is the constructor for the wrapper.
     *
     * @param login represents the login id for the user
     * @param password is the password corresponding to the login id
     * @param userInfo contains the user information returned by the server
     */
    private TunnelUser(String login, String password, Map userInfo) {
        log.log(Level.FINEST, "In TunnelUser(s,s,m)");
        this.login = login;
        this.password = password;
        this.userInfo = userInfo;
    }

    /**
     * This constructor creates a placeholder user for a token login.
     *
     * @param token is the login token
     * @param userInfo contains the user information returned by the server
     */
    private TunnelUser(String token, Map userInfo) {
        log.log(Level.FINEST, "In TunnelUser(s)");
        // The token is not kept in this object; verifyUserOrToken stores it in userInfo under
        // AUTH_TOKEN. Login and password become fixed placeholders.
        this.login = "targetuser";
        this.password = "targetuser";
        this.userInfo = userInfo;
    }

    /**
     * This method returns the login for this <code>TunnelUser TunnelUser</code>
     *
     * @return a <code>String</code> representing the <code>login</code> id
     */
    public String getLogin() {
        log.log(Level.FINEST, "getLogin called");
        return login;
    }

    /**
     * This method returns the full name for this
     * <code>TunnelUser TunnelUser </code>.
     *
     * @return a <code>String</code> representing the fullname
     */
    public String getFullName() {
        log.log(Level.FINEST, "getFullName called");
        // Falls back to the login when the server sent no FULL_NAME.
        String fullName = (String) getUserInfo().get("FULL_NAME");
        if (fullName == null) {
            fullName = getLogin();
        }
        return fullName;
    }

    /**
     * This method returns the user info for this
     * <code>TunnelUser TunnelUser </code>.
     *
     * @return a <code>Map</code> representing the user info
     */
    public Map getUserInfo() {
        log.log(Level.FINEST, "getUserInfo called");
        return userInfo;
    }

    /**
     * This method verifies a login and password, or a login token, with the
     * tunnel server.
     *
     * @param fromLogin is true if login and password are to be verified, false
     *                  if the token is to be verified
     * @param login represents the login for the user
     * @param password is the password for the user
     * @param token is the login token
     * @return a <code>TunnelUser</code> object
     *          wrapping a few of the attributes for the logged in user. It
     *          should be noted that the password is not exported through any
     *          of the interfaces exposed by this class.
     * @throws com.sun.srs.tunneling.util.misc.TunnelServiceException
     */
    private static TunnelUser verifyUserOrToken(boolean fromLogin,
            String login,
            String password,
            String token) throws TunnelServiceException {
        ConnectionManager cm = null;
        try {
            cm = ConnectionManager.getConnectionManager();
            //get the configured value from the connectionmanager
            int timeoutInSeconds = cm.getAsyncCallTimeout();       //in seconds

            HandlerManager hm = cm.getHandlerManager();
            AuthenticationHandler ah =
                    hm.getAuthenticationHandler();

            //get an instance number
            int instanceNumber =
                    InstanceNumberGenerator.getInstance().generateInstanceNumber();

            // retrieve the latest tsasim srsId
            String srsId = null;
            // srsId is taken only from a tsasim registration with status 0. Any failure here is
            // logged and leaves it null, so "UNKNOWN" is sent.
            if (ConnectionManager.isTsasimInstalled()) {
                try {
                    SrsRegistrationStore rs = new SrsRegistrationStore();
                    SrsRegistrationInfo ri = rs.getRegInfoByName("tsasim");
                    if (ri != null && ri.getStatus() == 0) {
                        srsId = ri.getSrsId();
                    }
                } catch (Exception e) {
                    log.log(Level.WARNING, "Unable to retrieve tsasim srsId: ",
                            e);
                }
            }

            //setup asyncwaiter
            class Waiter extends AsyncWaiter {

                public Waiter() {
                    super("TunnelUserWaiter", instanceNumber);
                }
            }
            Waiter aw = new Waiter();
            // The waiter is registered before sending, so a reply that arrives quickly can still
            // find it.
            ah.registerWaiter(aw);

            //A token is verified server-side with a different request type
            //than the traditional login approach.
            TunnelMessageHeader tmh =
                    new TunnelMessageHeader(TunnelMessageHeader.DEST_SERVER,
                    fromLogin ? InfraMessageTypes.AUTH_TUNNEL_USER_REQ_LP :
                    InfraMessageTypes.AUTH_TUNNEL_USER_REQ_TK);

            TunnelMessage tm = new TunnelMessage(tmh);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            String originatingIPaddress = null;
            // A failed local address lookup does not stop the login; "UNKNOWN" is sent in its
            // place.
            try {
                originatingIPaddress = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException ue) {
                log.log(Level.WARNING,
                        "UnknownHost exception occurred whilst "
                        + " trying to look up the local ipaddress to create a message to request user authorization.",
                        ue);
            }
            try {
                // Payload order is the instance number, then for a login: login, password, srsId,
                // IP; for a token: token, srsId. The server reads these fields in the same order.
                dos.writeInt(instanceNumber);
                if (fromLogin) {
                    dos.writeUTF(login);
                    dos.writeUTF(password);
                    dos.writeUTF(srsId == null ? "UNKNOWN" : srsId);
                    dos.writeUTF(originatingIPaddress == null ? "UNKNOWN" : originatingIPaddress);
                } else {
                    dos.writeUTF(token);
                    dos.writeUTF(srsId == null ? "UNKNOWN" : srsId);
                }
                dos.flush();
            } catch (Exception e) {
                log.log(Level.WARNING,
                        "Unexpected exception occurred whilst "
                        + " trying to create a message to request user authorization.",
                        e);
            }
            tm.setContentFromStream(baos);
            cm.sendMessage(tm);
            // wait for reply from after sending the request.
            Object o = aw.waitForDataReturn(timeoutInSeconds);
            if (o == null) {
                //timeout occured waiting for the response
                ah.unregisterWaiter(aw);

                String msg = "Timeout occured waiting for user " + "to login"
                        + " to Tunnel Server." + " Closing connection.";
                log.log(Level.SEVERE, msg);
                // The connection is shut down on timeout and on rejection, so a later login must
                // obtain the connection manager again.
                cm.shutdownConnectionManager();
                throw new TunnelServiceException(msg,
                        TunnelServiceException.LOGIN_MSG_TIMEOUT);
            }
            Map userData = (Map) o;
            //a response was successfully received from the server so we
            //can continue.
            //remove the private info related to the user account from the map
            boolean userOK =
                    ((Boolean) userData.remove("INFRA_USER_OK")).booleanValue();

            if (userOK == false) {
                //unauthorized user
                log.log(Level.SEVERE, "Unauthorized user. " +
                        "Closing connection.");
                cm.shutdownConnectionManager();

                if (fromLogin) {
                    // Only login replies are read for INFRA_USER_MSG and INFRA_USER_CODE; a token
                    // rejection always uses TOKEN_VALIDATION_ERROR.
                    String errorMessage = (String) userData.get("INFRA_USER_MSG");
                    int errorCode =
                            ((Integer) userData.get("INFRA_USER_CODE")).intValue();
                    throw new TunnelServiceException(errorMessage, errorCode);
                } else {
                    throw new TunnelServiceException(
                            "Login token failed to validate.",
                            TunnelServiceException.TOKEN_VALIDATION_ERROR);
                }
            }

            //we have a valid user so construct a tunnel user object with the
            //data
            log.log(Level.FINEST, "Authorized user");
            if (fromLogin) {
                return new TunnelUser(login, password, userData);
            } else {
                //set placeholder values for a token user
                userData.put("LOGIN_ID", "targetuser");
                userData.put("FULL_NAME", "targetuser");
                userData.put("AUTH_TOKEN", token);
                return new TunnelUser(token, userData);
            }

        } catch (Exception e) {
            // TunnelServiceExceptions pass through with their own codes; every other exception is
            // wrapped as UNKNOWN.
            if (e instanceof TunnelServiceException) {
                throw (TunnelServiceException) e;
            }
            String msg = "Unknown error occured whilst creating TunnelUser.";
            log.log(Level.SEVERE, msg, e);
            throw new TunnelServiceException(msg, e, TunnelServiceException.UNKNOWN);
        }
    } //verifyUserOrToken

    /**
     * Verifies the login and password with the server, blocking until a reply arrives or the
     * configured timeout expires.
     */
    public static TunnelUser createTunnelUser(String login, String password)
            throws TunnelServiceException {
        log.log(Level.FINEST, "createTunnelUser(s,s,s) called");
        return verifyUserOrToken(true, login, password, null);
    }

    /**
     * Verifies a login token; the returned user has the placeholder login "targetuser".
     */
    public static TunnelUser createTunnelUser(String token)
            throws TunnelServiceException {
        log.log(Level.FINEST, "createTunnelUser called(s)");
        return verifyUserOrToken(false, null, null, token);
    }
} //TunnelUser
