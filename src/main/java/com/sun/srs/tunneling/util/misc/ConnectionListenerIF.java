package com.sun.srs.tunneling.util.misc;

/**
 * Callbacks a tunneled application receives about the state of its connection.
 */
public interface ConnectionListenerIF {
    
    /**
     * Lets a tunneled application know that there has been activity
     * on the connection.
     *
     */
    void connectionActivity();
    
    /**
     * Lets a tunneled applicaton know that the connection has been terminated.
     *
     */
    void connectionTerminated();
    
}
