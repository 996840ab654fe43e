package com.sun.srs.tunneling.client.handlers;

import com.sun.srs.tunneling.client.api.TunnelListenerIF;
import com.sun.srs.tunneling.util.api.TunnelMessage;
import com.sun.srs.tunneling.util.api.TunnelMessageHeader;
import com.sun.srs.tunneling.util.misc.ConnectionChannelManager;
import com.sun.srs.tunneling.util.misc.TunnelMessageHandlerIF;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This concrete class is used as hooks through which all messages that pertain
 * to applications extending the tunneling service are handled.
 */
public class ApplicationMessageHandler implements TunnelMessageHandlerIF {

    /** This instance of the Logger is used to log messages emanating from <code>ApplicationMessageHandler.java</code> */
    private static Logger log =
            Logger.getLogger(
            "com.sun.srs.tunneling.client.handlers.ApplicationMessageHandler.class");
    private static final String HANDLER_NAME = "ApplicationMessageHandler";
    /**
     * This single type covers all application messages, so every application message arrives here.
     */
    private static final short[] HANDLER_MSG_TYPES = {TunnelMessageHeader.MESSAGETYPE_ALL_APP_MSGS};
    private TunnelListenerIF[] listeners;

    /** This constructor instantiates an instance of the ApplicationMessageHandler. */
    public ApplicationMessageHandler() {
        log.log(Level.FINEST, "In ApplicationMessageHandler()");
        // Listeners are indexed by channel number, so a channel must lie in 0 to MAX_CHANNELS-1 or
        // an ArrayIndexOutOfBoundsException is thrown.
        listeners = new TunnelListenerIF[ConnectionChannelManager.MAX_CHANNELS];
    }

    /** This method is used to register <code>listener</code> on the channel identified by <code>channel</code>.
     *
     * @param channel is the integer that identifies the channel on which the registration needs to happen
     * @param listener is the instance implementing <code>TunnelListenerIF</code> that is to be registered on the
     *        specified channel
     */
    public void registerListener(int channel, TunnelListenerIF listener) {
        log.log(Level.FINEST, "registerListener called");
        // Registering again on a channel replaces the earlier listener; passing null stops
        // delivery on that channel.
        listeners[channel] = listener;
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

    /** This method passes on the message to the listener that has been
     * registered on the message's channel, if any.
     *
     * @param messageType is the type of the message to be handled
     * @param tm is a TunnelMessage that contains the data to be handled
     * @return always true
     */
    public boolean handleMessage(
            short messageType,
            TunnelMessage tm) {
        log.log(Level.FINEST, "handleMessage called");

        int channel = tm.getChannel();
        // A message on a channel with no listener is dropped, yet it is still reported as handled.
        if (listeners[channel] != null) {
            listeners[channel].receiveMessage(tm);
        }
        return true;
    }
}
