/*
 * Combines the connection activity and termination callbacks with a hook that processes tunnel
 * messages.
 */
package com.sun.srs.tunneling.util.misc;

import com.sun.srs.tunneling.util.api.TunnelMessage;

public interface ConnectionListenerMessageProcessorIF extends ConnectionListenerIF {
    
    public void processMessage(TunnelMessage tm);
    
}
