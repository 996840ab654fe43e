package com.sun.srs.tunneling.client.handlers;

import com.sun.srs.tunneling.client.util.AsyncWaiter;
import com.sun.srs.tunneling.client.util.TunnelMessageHandlerWithWaitersIF;
import com.sun.srs.tunneling.util.api.TunnelMessage;
import com.sun.srs.tunneling.util.misc.InfraMessageTypes;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * This concrete class is used to provide processing for messages of type
 * <code>AUTH_TUNNEL_USER_RES</code>.
 * A Vector of AsyncWaiters is maintained and the instance number at the start
 * of the payload is used to match an outstanding AsyncWaiter. To enable this
 * {@link tunneling.client.api.TunnelUser <code>TunnelUser</code>} registers an AsyncWaiter
 * prior to making a <code>AUTH_TUNNEL_USER_REQ</code> request.
 * <br><br>
 * For more information on how to use <code>AuthenticationHandler</code>,
 * please refer to the following classes:
 * <br>
 * <li> {@link tunneling.client.api.TunnelUser <code>TunnelUser</code>} </li>
 *
 */
public class AuthenticationHandler implements TunnelMessageHandlerWithWaitersIF {
    /** This instance of the Logger is used to log messages emanating from <code>AuthenticationHandler.java</code> */
    private static Logger log =
            Logger.getLogger(
            "com.sun.srs.tunneling.client.handlers.AuthenticationHandler.class");

    private static final String HANDLER_NAME = "AuthenticationHandler";
    private static final short[] HANDLER_MSG_TYPES = {
        InfraMessageTypes.AUTH_TUNNEL_USER_RES,};

    /**
     * Created lazily by the first registerWaiter and guarded by this object's lock; it stays null
     * until then.
     */
    private Vector waiterList;


    /** This constructor instantiates an instance of the AuthenticationHandler. */
    public AuthenticationHandler() {
        log.log(Level.FINEST, "In AuthenticationHandler()");
    }

    /**
     * This method returns the name of the handler.
     *
     * @return a <code>String</code> representing the name of the handler
     */
    public String getHandlerName() {
        log.log(Level.FINEST, "getHandlerName called");
        return HANDLER_NAME;
    }

    /**
     * This method returns an array of the message types for which the handler is eligible for invocation.
     *
     * @return a <code>short</code> array representing the message types for which the handler will be called upon
     */
    public short[] getHandlerMessageTypes() {
        log.log(Level.FINEST, "getHandlerMessageTypes called");
        return HANDLER_MSG_TYPES;
    }

    /** This method is called by the infrastructure whilst it is starting up and gives the handler a chance to carry out necessary startup operations. */
    public void startingUp() {
        log.log(Level.FINEST, "startingUp called. Nothing to do.");
    }

    /** This method is called by the infrastructure just as the connection manager is about to shut down and gives the handler a chance to carry out necessary shutdown operations. */
    public void shuttingDown() {
        log.log(Level.FINEST, "shuttingDown called. Nothing to do.");
    }

    public synchronized void registerWaiter(AsyncWaiter waiter) {
        if (waiterList == null) {
            waiterList = new Vector();
        }

        waiterList.add(waiter);
    }

    public synchronized void unregisterWaiter(AsyncWaiter waiter) {
        if (waiterList != null) {
            waiterList.remove(waiter);
        }
    }

    /** This method is invoked to match <code>AsyncWaiter</code> instances against the
     *  instance number at the start of the payload.
     *
     * @param instanceNumber is the <code>int</code> value of the user defined
     *                       instance number
     * @param data is an <code>Object</code> that is passed over to the operative
     *             <code>AsyncWaiter</code>
     * @return a <code>boolean</code> indicating whether or not a match could be
     *         made
     */
    public synchronized boolean findAndSignalWaiter(int instanceNumber, Object data) {
        // No waiter has ever been registered, so nothing can match.
        if (waiterList == null) {
            return false;
        }

        //look for the appropriate waiter
        Iterator i = waiterList.iterator();
        while (i.hasNext()) {
            AsyncWaiter aw = (AsyncWaiter) i.next();
            if (aw.getNumber() == instanceNumber) {
                //found the waiter for this instance id so remove it from the list
                waiterList.remove(aw);
                // The waiter is signalled while this handler's lock is held. If two waiters share
                // a number, only the first in the list is matched.
                aw.waitReturn(data);
                return true;
            }
        }
        return false;
    }

    /** This method handles only the messages of type
     * <code>AUTH_TUNNEL_USER_RES</code> (102)
     * by disecting the payload corresponding to the message and then invoking
     * waiters waiting on the corresponding instance numbers. If they are not
     * found, then an error is logged.
     *
     * @param messageType is the type of the message to be handled
     * @param tm is a TunnelMessage that contains the data to be handled
     * @return a boolean value indicating whether the message was handled successfully or not
     */
    public boolean handleMessage(
            short messageType,
            TunnelMessage tm) {
        log.log(Level.FINEST, "handleMessage called");
        ObjectInputStream ois = null;
        switch (messageType) {
            case InfraMessageTypes.AUTH_TUNNEL_USER_RES:
                ByteArrayInputStream bais =
                        new ByteArrayInputStream(tm.getContent());
                // -1 stays if the header or int cannot be read. If the int is read but the map is
                // not, the matching waiter is signalled with null data.
                int instanceNumber = -1;
                Map userData = null;

                try {
                    ois = new ObjectInputStream(bais);
                    // Only classes accepted by ConferenceHandler's filter can be deserialized, so
                    // every type in the reply map must pass it.
                    ois.setObjectInputFilter(ConferenceHandler.MESSAGE_CLASSES);
                    // The reply is an object stream holding an int instance number followed by a
                    // serialized Map, so the server writes it with an ObjectOutputStream.
                    instanceNumber = ois.readInt();

                    //read in the userdata as a map object
                    userData = (Map) ois.readObject();
                } catch (Exception e) {
                    log.log(Level.WARNING,
                            "Unexpected exception occurred whilst "
                            + "reading a AUTH_TUNNEL_USER_RES message.", e);
                }
                boolean found = findAndSignalWaiter(instanceNumber, userData);

                if (found == false) {
                    log.log(Level.SEVERE, "TunnelUserWaiter not found in " +
                            "list");
                }
                // Returns true even when no waiter matched, because the message type belongs to
                // this handler.
                return true;

            default:
                // Any other type is left for other handlers.
                return false;
        }
    }
}
