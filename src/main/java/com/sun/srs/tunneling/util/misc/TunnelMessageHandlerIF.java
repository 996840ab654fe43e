package com.sun.srs.tunneling.util.misc;

import com.sun.srs.tunneling.util.api.TunnelMessage;

/**
 * Implemented by objects registered with TunnelMessageDispatcher. The name and type list together
 * identify a handler for duplicate checks and removal, so both should stay fixed. A type of -1
 * selects all messages and -2 all application messages.
 */
public interface TunnelMessageHandlerIF {
    
    /**
     * Returns the name of the handler (used mostly for debugging)
     *
     * @return Handler's name
     */
    public String getHandlerName();
    
    /**
     * Returns all the message types being handled by this message handler.
     * This method should always return the same value for the same
     * message handler.
     *
     * @return Message types
     */
    public short[] getHandlerMessageTypes();
    
    /**
     * Dispatches a message to the message handler object
     *
     * @param messageType - the message type of the message being processed
     * @param tm - the message to be handled
     *
     * @return boolean - if this method returns true then it is
     *                   assumed that the method took responsibility for
     *                   handling the message and the message should
     *                   not be forwarded to other message handlers
     *                   registered with the message dispatcher
     */
    public boolean handleMessage(short messageType, TunnelMessage tm);
    
    /**
     * The message handler is about to go to work...
     *
     */
    public void startingUp();
    
    /**
     * The message handler is about to go to sleep...
     *
     */
    public void shuttingDown();
    
}
