package com.sun.srs.tunneling.client.handlers;

import com.sun.srs.tunneling.util.api.TunnelMessage;
import com.sun.srs.tunneling.util.api.TunnelMessageHeader;
import com.sun.srs.tunneling.util.misc.TunnelMessageHandlerIF;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Title: DebugHandler</p>
 *
 * <p>Description: Example debugging handler.</p>
 */

public class DebugHandler implements TunnelMessageHandlerIF {

    private static Logger log = Logger.getLogger(
        "com.sun.srs.tunneling.client.handlers.DebugHandler.class");

    private static final String HANDLER_NAME = "DebugHandler";
    /**
     * MESSAGETYPE_ALL registers this handler for every message type.
     */
    private static final short[] HANDLER_MSG_TYPES = { TunnelMessageHeader.MESSAGETYPE_ALL };

    /**
     * Constructor. Nothing to set up.
     */
    public DebugHandler() {
        log.log(Level.FINEST, "In DebugHandler()");
    }

    /**
     * Returns the handler's name. Nothing interesting here.
     */
    public String getHandlerName() {
        log.log(Level.FINEST, "getHandlerName called");
        return HANDLER_NAME;
    }

    /**
     * Returns the handler's supported message types.
     */
    public short[] getHandlerMessageTypes() {
        log.log(Level.FINEST, "getHandlerMessageTypes called");
        return HANDLER_MSG_TYPES;
    }

    /**
     * Called by the tunnel message dispatcher to signal to the handler that
     * message processing is starting up. Nothing interesting here.
     */
    public void startingUp() {
        log.log(Level.FINEST, "startingUp called. Nothing to do.");
    }

    /**
     * Called by the tunnel message dispatcher to signal to the handler that
     * message processing is shutting down. Nothing interesting here.
     */
    public void shuttingDown() {
        log.log(Level.FINEST, "shuttingDown called. Nothing to do.");
    }

    /**
     * Logs the incoming message and reports it as not handled.
     *
     * @param messageType A short that indicates the type of message to handle.
     * @param tm A TunnelMessage container object.
     * @return always false
     */
    public boolean handleMessage(short messageType, TunnelMessage tm) {
        log.log(Level.FINEST, "handleMessage called");
		// Logged at FINEST only, so nothing shows unless the logger is set that low.
		log.log(Level.FINEST, tm.toString());
		// Returns false for every message, so this handler never reports one as handled.
		return false;
    }
}
