package com.sun.srs.tunneling.util.misc;

import com.sun.srs.tunneling.util.api.TunnelMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fixed-size circular queue of messages. Producers block while it is full and consumers block
 * while it is empty. All state changes happen under this object's monitor.
 */
public class TunnelMessageQueue {
    
    private int size;
    private TunnelMessage[] queue;
    private int readIndex;
    private int writeIndex;
    private int count;
    private boolean isEmpty;
    private boolean isFull;
    private static Logger log = Logger.getLogger("com.sun.srs.tunneling.util.misc.TunnelMessageQueue.class");
    
    public TunnelMessageQueue(int size) {
        
        log.log(Level.FINEST, "In TunnelMessageQueue");
        if (size <= 0) {
            throw new IllegalArgumentException("TunnelMessageQueue size cannot be <= 0");
        }
        // The capacity is fixed here; the array never grows.
        this.size = size;
        queue = new TunnelMessage[size];
        init();
    }
    
    /**
     * Queue a message
     *
     * @param tm - The message to be queued
     *
     * @throws IllegalArgumentException - the message is null
     * @throws IllegalStateException - the caller was interrupted whilst
     *                                 waiting for room on a full queue
     */
    synchronized public void queueMessage(TunnelMessage tm) {
        log.log(Level.FINEST, "queueMessage called");
        if (tm == null) {
            IllegalArgumentException iae = new IllegalArgumentException("Message cannot be null");
            log.log(Level.SEVERE, "FATAL", iae);
            throw iae;
        }
        // A loop rather than a single test, because a woken thread may find the queue full again
        // or may have woken spuriously.
        while (isFull == true) {
            try {
                wait();
            }
            catch (InterruptedException ie) {
                // Give up, so that a caller being terminated can end
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted whilst waiting to queue a message", ie);
            }
        }
        // The write index wraps around. For example, with size 4, index 3 is used and then becomes
        // 0.
        queue[writeIndex++] = tm;
        writeIndex %= size;
        isEmpty = false;
        count++;
        // count equal to size is the only way isFull becomes true.
        if (count == size) {
            isFull = true;
        }
        // Wakes one thread waiting on this monitor, such as a consumer blocked in dequeueMessage.
        notify();
    }
    
    /**
     * Dequeue a message
     *
     * @throws InterruptedException - the process waiting for a message is
     *                            interrupted
     *
     * @return TunnelMessage
     */
    synchronized public TunnelMessage dequeueMessage() throws InterruptedException {
        log.log(Level.FINEST, "dequeueMessage called");
        while (isEmpty == true) {
            wait();
        }
        // Messages come out in the order they went in, and readIndex wraps the same way writeIndex
        // does.
        TunnelMessage tm = queue[readIndex++];
        readIndex %= size;
        isFull = false;
        count--;
        if (count == 0) {
            isEmpty = true;
        }
        notify();
        return tm;
    }
    
    /**
     * Return the queue size
     *
     * @return int - the maximum number of messages that can be queued
     */
    public int getQueueSize() {
        // Not synchronized, because size never changes after construction.
        log.log(Level.FINEST, "getQueueSize called");
        return size;
    }
    
    /**
     * Return the number of queued messages
     *
     * @return int - the number of messages queued
     */
    synchronized public int getMessageCount() {
        log.log(Level.FINEST, "getMessageCount called");
        return count;
    }
    
    /**
     * Determine if the queue is full
     *
     * @return boolean - true if full, false otherwise
     */
    synchronized public boolean isFull() {
        log.log(Level.FINEST, "isFull called");
        return isFull;
    }
    
    /**
     * Returns true if the queue is empty
     *
     * @return boolean - true if queue is empty; false otherwise
     */
    synchronized public boolean isEmpty() {
        return isEmpty;
    }
    
    /**
     * Return the next message on the queue but do not remove it. If
     * the queue is empty, a null is returned.
     *
     * @return TunnelMessage - the next message on the queue
     */
    synchronized public TunnelMessage peekMessage() {
        log.log(Level.FINEST, "peakMessage called");
        // Returns null right away when empty, instead of waiting like dequeueMessage.
        if (count == 0) {
            return null;
        } else {
            return queue[readIndex];
        }
    }
    
    protected void init() {
        // Called from the constructor, before the queue can be shared, to start it empty.
        log.log(Level.FINEST, "init called");
        readIndex = 0;
        writeIndex = 0;
        count = 0;
        isEmpty = true;
        isFull = false;
    }
    
}
