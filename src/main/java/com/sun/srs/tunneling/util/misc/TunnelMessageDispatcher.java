package com.sun.srs.tunneling.util.misc;

import com.sun.srs.tunneling.util.api.TunnelMessage;
import com.sun.srs.tunneling.util.api.TunnelMessageHeader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands each message to the registered handlers in registration order until one claims it. The
 * handler list is guarded by listLock, and dispatching works on a copy, so handlers can be added
 * or removed while a dispatch runs.
 */
public class TunnelMessageDispatcher {
    private static Logger log = Logger.getLogger("com.sun.srs.tunneling.util.misc.TunnelMessageDispatcher.class");
    
    public TunnelMessageDispatcher() {
        log.log(Level.FINEST, "In TunnelMessageDispatcher");
        handlersStarted = false;
    }
    
    /**
     * Dispatch a message via the list of message handlers.
     * Handlers are called in the order in which they are registered.
     * Each handler is invoked through
     * <code>TunnelMessageHandlerIF.handleMessage</code>.
     *
     * @param tm - the message to be passed to the handlers
     *
     * @throws IllegalArgumentException - the passed message is null
     * @throws IllegalStateException - no handlers registered with
     *                             dispatcher
     *
     * @return boolean - true if one of the handlers' handleMessage method
     *                   returns true indicating that the message has
     *                   been handled, or if the message is invalid and
     *                   was discarded; otherwise false is returned
     */
    public boolean dispatchMessage(TunnelMessage tm) {
        log.log(Level.FINEST, "dispatchMessage called");
        
        if (tm == null) {
            IllegalArgumentException iae = new IllegalArgumentException("Message cannot be null");
            log.log(Level.SEVERE, "FATAL", iae);
            throw iae;
        }
        
        TunnelMessageHandlerIF tmh;
        // A message with an invalid header is only logged and counts as handled. This way a caller
        // such as the queue dispatcher does not treat it as unclaimed.
        if (! tm.getHeader().isValid()) {
            log.log(Level.WARNING, "Invalid message received and discarded: " + tm);
            return true;
        }
        // Make a shallow copy so that method does not have to be synchronized
        ArrayList handlerList = null;
        synchronized(listLock) {
            handlerList = (ArrayList)handlers.clone();
        }
        // The check runs on the copy, so a handler registered after the copy was taken does not
        // count for this message.
        if (handlerList.size() == 0) {
            IllegalStateException ise = new IllegalStateException("No handlers registered with dispatcher");
            log.log(Level.SEVERE, "FATAL", ise);
            throw ise;
        }
        
        // Handlers get startingUp once, on the first valid message rather than at registration.
        // The lock on this is the same one addHandler and removeHandler hold.
        synchronized(this) {
            if (! handlersStarted) {
                startUpHandlers();
                handlersStarted = true;
            }
        }
        
        short messageType = tm.getMessageType();
        Iterator iterator = handlerList.iterator();
        while (iterator.hasNext()) {
            tmh = (TunnelMessageHandlerIF)iterator.next();
            // handleMessage is called only when the type matches. A false result passes the
            // message on to the next handler in the list.
            if ((isMessageHandler(messageType, tmh)) && (tmh.handleMessage(messageType, tm))) {
                // Someone took responsibility
                return true;
            }
        }
        
        // Nobody took responsibility and nobody cared
        return false;
    }
    
    // Returns true if the TMH is the handler for the type of message
    // specifier in messageType
    private boolean isMessageHandler(short messageType, TunnelMessageHandlerIF tmh) {
        log.log(Level.FINEST, "isMessageHandler called");
        // A handler matches through any single entry of its type list.
        short[] messageTypes = tmh.getHandlerMessageTypes();
        for (int i = 0; i < messageTypes.length; i++) {
            // -2 selects every user defined message (types from 16384 up),
            // -1 selects every message
            if (((messageTypes[i] == TunnelMessageHeader.MESSAGETYPE_ALL_APP_MSGS)
                    && (messageType >= TunnelMessageHeader.MESSAGETYPE_APP))
                    || (messageTypes[i] == TunnelMessageHeader.MESSAGETYPE_ALL)
                    || (messageTypes[i] == messageType)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Registers a message handler object. Registration order defines the
     * processing order. All processing is synchronous; hence, the order
     * of registration is important.
     *
     * @param handler - the message handler object
     *
     * @throws IllegalArgumentException - the passed handler is null, has a
     *                                    bad message type or name, or an
     *                                    equivalent handler has already been
     *                                    registered with the dispatcher
     */
    public synchronized void addHandler(TunnelMessageHandlerIF handler) {
        log.log(Level.FINEST, "addHandler called");
        IllegalArgumentException iae;
        if (handler == null) {
            iae = new IllegalArgumentException("Handler cannot be null");
            log.log(Level.SEVERE, "FATAL", iae);
            throw iae;
        }
        
        String handlerName = handler.getHandlerName();
        
        // The name must be non-null and non-empty, because inList compares handlers by name.
        boolean badName = (handlerName == null || handlerName.length() == 0);
        
        // An empty handler message type list is not allowed.
        short[] messageTypes = handler.getHandlerMessageTypes();
        
        boolean badType = (messageTypes == null || messageTypes.length == 0);
        
        if (badName || badType) {
            iae = new IllegalArgumentException("Handler has bad type(s) or bad name");
            log.log(Level.SEVERE, "FATAL", iae);
            throw iae;
        }
        
        // Throw an exception if an equivalent handler has already been specified.
        int index = inList(handlers, handler);
        // Equivalent means the same name and the same set of types, as decided by inList. The same
        // name with a different type list is accepted.
        if (index != -1) {
            iae = new IllegalArgumentException("Equivalent handler already registered with dispatcher");
            log.log(Level.SEVERE, "FATAL", iae);
            throw iae;
        }
        
        // Passed tests
        synchronized(listLock) {
            // Adding under listLock means a copy taken in dispatchMessage never sees the list
            // half-changed.
            handlers.add(handler);
        }
    }
    
    /**
     * Removes a registered message handler object.
     *
     * @param handler - the message handler object being removed
     *
     * @return boolean - if the handler is found in the handler chain,
     *                   it is removed from the chain return true; false
     *                   otherwise
     */
    public synchronized boolean removeHandler(TunnelMessageHandlerIF handler) {
        log.log(Level.FINEST, "removeHandler called");
        // Removes the first equivalent handler by name and types, which need not be the same
        // object that was passed in.
        int index = inList(handlers, handler);
        if (index == -1) {
            // Handler not found to be registered with dispatcher
            return false;
        } else {
            // Found
            synchronized(listLock) {
                handlers.remove(index);
            }
            return true;
        }
    }
    
    /**
     * Calls each handler on a copy of the list, in registration order. An exception from one
     * handler skips the handlers after it.
     */
    protected void controlHandlers(boolean startingUp) {
        log.log(Level.FINEST, "controlHandlers called");
        ArrayList handlerList = null;
        synchronized(listLock) {
            handlerList = (ArrayList)handlers.clone();
        }
        TunnelMessageHandlerIF tmh;
        Iterator iterator = handlerList.iterator();
        while (iterator.hasNext()) {
            tmh = (TunnelMessageHandlerIF)iterator.next();
            if (startingUp) {
                tmh.startingUp();
            } else {
                tmh.shuttingDown();
            }
        }
    }
    
    /**
     * Called only once, from dispatchMessage. shutDownHandlers does not reset handlersStarted, so
     * later messages do not start the handlers again.
     */
    protected void startUpHandlers() {
        controlHandlers(true);
    }
    
    /**
     * Call all message handlers' <code>shuttingDown</code> method.
     */
    public void shutDownHandlers() {
        controlHandlers(false);
    }
    
    /**
     * Retrieves the number of handlers.
     *
     * @return int - the number of handlers
     */
    public int getNumberOfHandlers() {
        int size;
        synchronized(listLock) {
            size = handlers.size();
        }
        return size;
    }
    
    // If equivalent handler found, return the place on the chain where it
    // was found; otherwise return -1
    private int inList(ArrayList list, TunnelMessageHandlerIF handler) {
        ArrayList clonedList = null;
        synchronized(listLock) {
            // Copy taken under listLock, the same way dispatchMessage does it.
            clonedList = (ArrayList)handlers.clone();
        }
        if (clonedList.size() == 0) {
            return -1;
        }
        
        String handlerName = handler.getHandlerName();
        short[] handlerTypes = handler.getHandlerMessageTypes();
        int handlerTypesLength = handlerTypes.length;
        int index = 0;
        
        Iterator iterator = clonedList.iterator();
        while (iterator.hasNext()) {
            TunnelMessageHandlerIF tmh = (TunnelMessageHandlerIF)iterator.next();
            // Equivalent handlers have equal names and equal-length type lists in which each type
            // of the given handler also appears in the other. For example, {1,2} matches {2,1}.
            if (handlerName.equals(tmh.getHandlerName())) {
                short[] otherHandlerTypes = tmh.getHandlerMessageTypes();
                int otherHandlerTypesLength = otherHandlerTypes.length;
                if (handlerTypesLength == otherHandlerTypesLength) {
                    short s1;
                    short s2;
                    boolean done = false;
                    boolean found = false;
                    for (int i = 0; ((i < handlerTypesLength) && (! done)); i++) {
                        found = false;
                        s1 = handlerTypes[i];
                        for (int j = 0; j < otherHandlerTypesLength; j++) {
                            s2 = otherHandlerTypes[j];
                            if (s1 == s2) {
                                found = true;
                                break;
                            }
                        }
                        if (! found) {
                            done = true;
                            found = false;
                            break;
                        }
                    }
                    // found remains true only if the inner search succeeded for every type.
                    if (found) {
                        return index;
                    }
                }
            }
            // The position in the copy equals the position in handlers because both callers hold
            // this object's lock, which every list change in this class also needs.
            index = index + 1;
        }
        return -1;
    }
    
    // Private instance variables
    private Object listLock = new Object();
    
    /**
     * Every read or write of this list in this class holds listLock.
     */
    protected ArrayList handlers = new ArrayList();
    
    /**
     * Set on the first dispatched message, and only read or written while holding the lock on
     * this.
     */
    private boolean handlersStarted;
}
