package com.sun.srs.tunneling.client.util;

import com.sun.srs.tunneling.util.misc.TunnelMessageHandlerIF;

/**
 * Message handler interface to handle messages from the SRS server
 * associated with a tunneling connection.
 */
public interface TunnelMessageHandlerWithWaitersIF
    extends TunnelMessageHandlerIF
{
    /**
     * To add a waiter for this connection 
     * @param waiter the waiter object that needs to be added to the list
     */
    public void registerWaiter(AsyncWaiter waiter);
    /**
     * To remove a waiter from the list of waiters for this connection
     * @param waiter the waiter object that should be removed from the list
     */
    public void unregisterWaiter(AsyncWaiter waiter);
}
