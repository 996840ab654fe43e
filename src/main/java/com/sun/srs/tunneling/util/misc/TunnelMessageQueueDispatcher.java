/*
 * Runs a TunnelMessageDispatcher on its own thread, taking messages from a bounded
 * TunnelMessageQueue and passing each one to the registered handlers. start launches the thread
 * once. run blocks in dequeueMessage, dispatches each message, and stops on an interrupt or on any
 * exception, including a message that no handler accepts. terminate sets the flag, interrupts the
 * thread and waits for it to end. If no handlers are registered, the first dispatch throws and the
 * loop ends.
 */
package com.sun.srs.tunneling.util.misc;

import com.sun.srs.tunneling.util.api.TunnelMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TunnelMessageQueueDispatcher extends TunnelMessageDispatcher implements Runnable {
    
    private static final int POLLING_INTERVAL_MILLISECONDS = 20;
    
    private TunnelMessageQueue queue;
    private boolean terminated;
    private Thread dispatcherThread;
    private static Logger log = Logger.getLogger("com.sun.srs.tunneling.util.misc.TunnelMessageQueueDispatcher.class");
    
    public TunnelMessageQueueDispatcher(TunnelMessageQueue queue) {
        if (queue == null) {
            IllegalArgumentException iae = new IllegalArgumentException("Queue cannot be null");
            log.log(Level.SEVERE, "FATAL", iae);
            throw iae;
        }
        this.queue = queue;
    }
    
    /**
     * Starts the dispatch thread if it is not already running
     */
    public void start() {
        log.log(Level.FINEST, "start called");
        // Once a thread has been created, start does nothing, even after terminate, because
        // dispatcherThread is never cleared.
        if (dispatcherThread == null) {
            terminated = false;
            dispatcherThread = new Thread(this);
            dispatcherThread.start();
        }
    }
    
    /**
     * Terminates the dispatch thread and waits for it to finish
     */
    public void terminate() {
        log.log(Level.FINEST, "terminate called");
        if (dispatcherThread == null) {
            throw new IllegalStateException("terminate called before start");
        }
        terminated = true;
        // The interrupt wakes run when it is blocked in dequeueMessage on an empty queue. Without
        // it, the flag would not be checked until another message arrived.
        dispatcherThread.interrupt();
        try {
            dispatcherThread.join();
        }
        catch (Exception ignore) {
        }
    }
    
    /**
     * Dispatch message to appropriate handler
     */
    public void run() {
        log.log(Level.FINEST, "run called");
        while (! terminated) {
            try {
                TunnelMessage tm = queue.dequeueMessage();
                log.log(Level.FINE, "Message dequeued: " + tm);
                // A message that no handler takes is turned into an exception, so it reaches the
                // general catch below and stops the loop.
                if (! dispatchMessage(tm)) {
                    throw new Exception("No handler for this message: " + tm);
                }
            }
            catch (InterruptedException e) {
                // An interrupt here normally comes from terminate, so it is logged only at FINE.
                log.log(Level.FINE, "InterruptedException occurred during " +
                        " message dispatching. Dispatcher terminating.", e);
                terminated = true;
            }
            catch (Exception e) {
                log.log(Level.WARNING, "Unexpected exception occurred during " +
                        " message dispatching. Dispatcher terminating.", e);
                terminated = true;
            }
            
        }
        log.log(Level.FINEST, "run terminated");
    }
    
}
