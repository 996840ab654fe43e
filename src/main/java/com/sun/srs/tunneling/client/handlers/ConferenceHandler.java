package com.sun.srs.tunneling.client.handlers;

import com.sun.srs.tunneling.client.api.Tunnel;
import com.sun.srs.tunneling.client.api.TunnelInitiatorListenerIF;
import com.sun.srs.tunneling.client.api.TunnelListenerIF;
import com.sun.srs.tunneling.client.api.TunnelParticipantListenerIF;
import com.sun.srs.tunneling.client.util.AsyncWaiter;
import com.sun.srs.tunneling.client.util.TunnelMessageHandlerWithWaitersIF;
import com.sun.srs.tunneling.util.api.Conference;
import com.sun.srs.tunneling.util.api.JoinRequest;
import com.sun.srs.tunneling.util.api.Participant;
import com.sun.srs.tunneling.util.api.TunnelMessage;
import com.sun.srs.tunneling.util.misc.ConnectionChannelManager;
import com.sun.srs.tunneling.util.misc.InfraMessageTypes;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Title: ConferenceHandler</p>
 *
 * <p>Description: Handles conference management messages and associated
 * asynchronous callbacks on the client. Implements the <code>
 * TunnelMessageHandlerWithWaitersIF</code> interface.</p>
 */

public class ConferenceHandler implements TunnelMessageHandlerWithWaitersIF {

    private static Logger log = Logger.getLogger(
        "com.sun.srs.tunneling.client.handlers.ConferenceHandler.class");

    private static final String HANDLER_NAME = "ConferenceHandler";
    /**
     * The dispatcher routes these types here. handleMessage has a case for each, and any other
     * type falls to the default branch and returns false.
     */
    private static final short[] HANDLER_MSG_TYPES = {
            InfraMessageTypes.ECHO, InfraMessageTypes.TIMING_MSG,
            InfraMessageTypes.CONFERENCE_CREATED,
            InfraMessageTypes.CONFERENCE_CANNOT_BE_PERSISTED,
            InfraMessageTypes.CONFERENCE_TERMINATED, InfraMessageTypes.CONFERENCE_DUMP,
            InfraMessageTypes.INVITATION_KEY_CREATED,
            InfraMessageTypes.INIT_REJOIN_KEY_CREATED,
            InfraMessageTypes.PART_REJOIN_KEY_CREATED, InfraMessageTypes.JOIN_RESPONSE,
            InfraMessageTypes.REQUEST_JOIN_APPROVE, InfraMessageTypes.PARTICIPANT_JOINED,
            InfraMessageTypes.PARTICIPANT_LEFT
    };

    /**
     * The classes that the objects in a server's messages are made of: the
     * conference classes and the java.lang and java.util classes they hold.
     * Any other class in a message is refused.
     */
    static final ObjectInputFilter MESSAGE_CLASSES = ObjectInputFilter.Config.createFilter(
        "com.sun.srs.tunneling.util.api.*;java.lang.*;java.util.*;!*");

    /**
     * These arrays are indexed by channel number. handleMessage expects registerTunnelAndListener
     * to have been called for the message's channel before any conference message arrives on it.
     */
    private Tunnel[] tunnels;
    private TunnelListenerIF[] listeners;
    /**
     * Stays null until the first registerWaiter. Every method that touches it is synchronized on
     * this handler.
     */
    private Vector waiterList;

    /**
     * Constructor that sets up the per-channel tunnel and listener tables.
     */
    public ConferenceHandler() {
        log.log(Level.FINEST, "In ConferenceHandler");

        // Channels 0 to MAX_CHANNELS - 1 index these arrays directly. Any other channel number
        // throws ArrayIndexOutOfBoundsException.
        tunnels = new Tunnel[ConnectionChannelManager.MAX_CHANNELS];
        listeners = new TunnelListenerIF[ConnectionChannelManager.MAX_CHANNELS];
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
     * message processing is shutting down.
     */
    public void shuttingDown() {
        log.log(Level.FINEST, "shuttingDown called. Nothing to do.");
    }

    /**
     * Registers the tunnel and its listener for a channel, so that we know
     * who to hand off to if we get tunnel specific client callbacks.
     */
    public void registerTunnelAndListener(int channel, Tunnel tunnel,
        TunnelListenerIF listener) {
        // Replaces any earlier tunnel and listener for the channel.
        tunnels[channel] = tunnel;
        listeners[channel] = listener;
    }

    /**
     * Method by which an asynchronous waiter can register itself prior to going
     * to sleep waiting for a callback from the server.
     */
    public synchronized void registerWaiter(AsyncWaiter waiter) {
        // Lazily create waiterList only when required
        if (waiterList == null) {
            waiterList = new Vector();
        }
        waiterList.add(waiter);
    }

    /**
     * Method by which an asynchronous waiter can unregister itself.
     */
    public synchronized void unregisterWaiter(AsyncWaiter waiter) {
        if (waiterList != null) {
            waiterList.remove(waiter);
        }
    }

    /**
     * Utility method to find an "AsyncWaiter" method in the vector of
     * registered waiters. It removes the call from the waiter list and
     * signals it to wake up and continue the return of an asynchronous
     * client call when a valid result has been received. If the call isn't
     * found, this method just returns, having not done anything.
     *
     * @param   instanceNumber The instance key used to locate the remote call.
     * @param   data Arbitrary data associated with the return of an
     * asynchronous call.
     *
     * @return  boolean true if found, false if not found
     */
    public synchronized boolean findAndSignalWaiter(int instanceNumber, Object data) {
        AsyncWaiter waiter;

        if (waiterList == null) {
            return false;
        }

        for (Iterator waiterIterator = waiterList.iterator();
                waiterIterator.hasNext();) {
            waiter = (AsyncWaiter) waiterIterator.next();

            // Only the first waiter with a matching number is woken. Another waiter with the same
            // number stays registered until a later message matches it.
            if (waiter.getNumber() == instanceNumber) {
                // Removing through the list rather than the iterator works only because the method
                // returns right after. Carrying on with the loop would make the iterator throw
                // ConcurrentModificationException.
                waiterList.remove(waiter);
                // waitReturn runs while this handler's lock is held, so registerWaiter and
                // unregisterWaiter on other threads wait until it returns.
                waiter.waitReturn(data);
                return true;
            }
        }

        return false;
    }

    /**
     * Convenience method for processing both invitation and rejoin keys.
     * @param tm The TunnelMessage object received from the tunnel.
     * @return  boolean true if a waiter was found and signalled, false if not
     * found or an exception occurred
     */
    public boolean processKeyMessage(TunnelMessage tm) {
        // The payload is an int instance number followed by a modified-UTF string. A read failure
        // and a missing waiter both return false, so callers log "not found" in either case.
        DataInputStream dis = tm.getContentAsDataInputStream();
        int instanceNumber = -1;
        String key = null;

        try {
            instanceNumber = dis.readInt();
            key = dis.readUTF();
        } catch (Exception e) {
            log.log(Level.SEVERE, "FATAL: " +
                "Unexpected exception occurred whilst trying to prceess " +
                "key/token message.", e);
            return false;
        }

        return findAndSignalWaiter(instanceNumber, key);
    }

    /**
     * This method handles the incoming conference messages from the tunnel.
     * Called from the tunnel message dispatcher thread. In the worst case, it
     * can execute an application callback method implemented at the client
     * that can block, thereby blocking all other handlers reliant on the
     * tunnel message dispatcher.
     *
     * @param messageType A short that indicates the type of message to handle.
     * @param tm A TunnelMessage container object.
     * @return false for an unknown message type or an unreadable
     * CONFERENCE_TERMINATED message, true otherwise
     */
    public boolean handleMessage(short messageType, TunnelMessage tm) {
        log.log(Level.FINEST, "handleMessage called");

        int channelNumber = tm.getChannel();
        int instanceNumber = -1;
        boolean found = false;
        Conference c = null;
        DataInputStream dis = null;
        ObjectInputStream ois = null;
        ByteArrayInputStream bais = null;

        // A message that cannot be read is logged and still returns true. The exceptions are
        // CONFERENCE_TERMINATED, which returns false, and an unknown type.
        switch (messageType) {
            case InfraMessageTypes.ECHO:
                log.log(Level.FINEST, "ECHO message received");

                // Nothing to do.
                break;
            case InfraMessageTypes.TIMING_MSG:
                log.log(Level.FINEST, "TIMING_MSG message received");

                // Lookup the AsyncWaiter registered with a timeout timer and
                // notify
                dis = tm.getContentAsDataInputStream();

                try {
                    // The payload is only the waiter's instance number. The waiter receives a
                    // fresh Object because the timer carries no data.
                    instanceNumber = dis.readInt();
                } catch (Exception e) {
                    log.log(Level.SEVERE, "FATAL: " +
                        "Unexpected exception occurred whilst reading a " +
                        "TIMING_MSG message.", e);
                    return true;
                }

                found = findAndSignalWaiter(instanceNumber, new Object());

                if (!found) {
                    log.log(Level.SEVERE, "MessageTimerWaiter not found in list");
                }

                break;

            case InfraMessageTypes.CONFERENCE_CREATED:
                log.log(Level.FINEST, "CONFERENCE_CREATED message received");

                int participantID = -1;
                bais = new ByteArrayInputStream(tm.getContent());

                try {
                    ois = new ObjectInputStream(bais);
                    // The filter must be set before the first readObject or readInt, and the
                    // constructor reads only the stream header. So no object in the message is
                    // built before the class check applies.
                    ois.setObjectInputFilter(MESSAGE_CLASSES);
                    // The CONFERENCE_CREATED layout is an int participant ID followed by the
                    // Conference.
                    participantID = ois.readInt();
                    c = (Conference) ois.readObject();
                } catch (Exception e) {
                    log.log(Level.SEVERE, "FATAL: " +
                        "Unexpected exception occurred whilst reading a " +
                        "CONFERENCE_CREATED message.", e);
                    return true;
                }

                // The tunnel is updated before the callback, so the listener already sees the new
                // conference ID and active status.
                tunnels[channelNumber].setConferenceID(c.getID());
                // The ID is narrowed to short, so a value above 32767 wraps; for example, 40000
                // becomes -25536.
                tunnels[channelNumber].setParticipantID((short) participantID);
                tunnels[channelNumber].setConferenceStatus(Tunnel.CONF_STATUS_ACTIVE);

                // Kick off the call back and pass back a reference to the
                // newly created conference.
                try {
                    ((TunnelInitiatorListenerIF) listeners[channelNumber]).conferenceCreated(c);
                } catch (Exception e) {
                    // Catching the listener's exception keeps a failing callback from ending
                    // processing on the dispatcher thread. A ClassCastException from a listener of
                    // the wrong kind also ends up here. The tunnel state set above is kept.
                    log.log(Level.WARNING, "Received unexpected exception " +
                        "whilst invoking callback.", e);
                }

                break;
            // This message carries no content to read, and no tunnel state changes.
            case InfraMessageTypes.CONFERENCE_CANNOT_BE_PERSISTED:
                try {
                    ((TunnelInitiatorListenerIF) listeners[channelNumber]).conferenceCannotBePersisted();
                } catch (Exception e) {
                    log.log(Level.WARNING, "Received unexpected exception " +
                        "whilst invoking callback.", e);
                }

                break;
            case InfraMessageTypes.CONFERENCE_TERMINATED:
                log.log(Level.FINEST, "CONFERENCE_TERMINATED message received");

                // Only the status is changed; the conference and participant
                // IDs are left as they are.
                tunnels[channelNumber].setConferenceStatus(Tunnel.CONF_STATUS_TERMINATED);

                // The status is set to terminated before the reason is read, so the tunnel is
                // terminated even when the message cannot be read.
                dis = tm.getContentAsDataInputStream();
                String msg = null;

                try {
                    msg = dis.readUTF();
                } catch (Exception e) {
                    log.log(Level.SEVERE, "FATAL: " +
                        "Unexpected exception occurred whilst reading a " +
                        "CONFERENCE_TERMINATED message.", e);
                    // This is the only read failure that makes handleMessage return false.
                    return false;
                }

                try {
                    listeners[channelNumber].conferenceTerminated(msg);
                } catch (Exception e) {
                    log.log(Level.WARNING, "Received unexpected exception " +
                        "whilst invoking callback.", e);
                }

                break;
            case InfraMessageTypes.CONFERENCE_DUMP:
                log.log(Level.FINEST, "CONFERENCE_DUMP message received");

                // Lookup the AsyncWaiter registered with the instance number
                // and pass it the returned conference
                bais = new ByteArrayInputStream(tm.getContent());

                try {
                    ois = new ObjectInputStream(bais);
                    ois.setObjectInputFilter(MESSAGE_CLASSES);
                    // The CONFERENCE_DUMP layout is an int instance number followed by the
                    // Conference, which is handed to the matching waiter.
                    instanceNumber = ois.readInt();
                    c = (Conference) ois.readObject();
                } catch (Exception e) {
                    log.log(Level.SEVERE, "FATAL: " +
                        "Unexpected exception occurred whilst reading a " +
                        "CONFERENCE_DUMP message.", e);
                    return true;
                }

                found = findAndSignalWaiter(instanceNumber, c);

                if (!found) {
                    log.log(Level.SEVERE, "ConferenceWaiter not found in list");
                }

                break;
            case InfraMessageTypes.INVITATION_KEY_CREATED:
                log.log(Level.FINEST, "INVITATION_KEY_CREATED message received");

                // All three key messages share the layout read by processKeyMessage; they differ
                // only in what is logged.
                found = processKeyMessage(tm);

                if (!found) {
                    log.log(Level.SEVERE, "InvitationKeyWaiter not found in list");
                }

                break;
            case InfraMessageTypes.INIT_REJOIN_KEY_CREATED:
                log.log(Level.FINEST, "INIT_REJOIN_KEY_CREATED message received");

                found = processKeyMessage(tm);

                if (!found) {
                    log.log(Level.SEVERE, "RejoinKeyWaiter not found in list");
                }

                break;
            case InfraMessageTypes.PART_REJOIN_KEY_CREATED:
                log.log(Level.FINEST, "PART_REJOIN_KEY_CREATED message received");

                found = processKeyMessage(tm);

                if (!found) {
                    log.log(Level.SEVERE, "RejoinKeyWaiter not found in list");
                }

                break;
            case InfraMessageTypes.JOIN_RESPONSE:
                log.log(Level.FINEST, "JOIN_RESPONSE message received");

                int joinResponse, conferenceID;
                bais = new ByteArrayInputStream(tm.getContent());

                // If it's an extended response, we got a Conference object,
                // otherwise, set it to null
                try {
                    ois = new ObjectInputStream(bais);
                    ois.setObjectInputFilter(MESSAGE_CLASSES);
                    // The JOIN_RESPONSE layout is three ints, followed by a Conference only when
                    // the conference ID is not -1. Otherwise c stays null and the listener
                    // receives null.
                    joinResponse = ois.readInt();
                    conferenceID = ois.readInt();
                    participantID = ois.readInt();

                    if (conferenceID != -1) {
                        c = (Conference) ois.readObject();
                    }
                } catch (Exception e) {
                    log.log(Level.SEVERE, "FATAL: " +
                        "Unexpected exception occurred whilst reading a " +
                        "JOIN_RESPONSE message.", e);
                    return true;
                }

                // Only an approval stores the IDs. Any other response marks the tunnel terminated
                // and leaves the earlier IDs in place.
                if (joinResponse == TunnelParticipantListenerIF.JOIN_APPROVED) {
                    tunnels[channelNumber].setConferenceID(conferenceID);
                    tunnels[channelNumber].setParticipantID((short) participantID);
                    tunnels[channelNumber].setConferenceStatus(Tunnel.CONF_STATUS_ACTIVE);
                } else {
                    tunnels[channelNumber].setConferenceStatus(Tunnel.CONF_STATUS_TERMINATED);
                }

                try {
                    ((TunnelParticipantListenerIF) listeners[channelNumber]).joinResponse(joinResponse,
                        c);
                } catch (Exception e) {
                    log.log(Level.WARNING, "Received unexpected exception " +
                        "whilst invoking callback.", e);
                }

                break;
            case InfraMessageTypes.REQUEST_JOIN_APPROVE:
                log.log(Level.FINEST, "REQUEST_JOIN_APPROVE message received");

                JoinRequest jr = null;
                bais = new ByteArrayInputStream(tm.getContent());

                try {
                    ois = new ObjectInputStream(bais);
                    ois.setObjectInputFilter(MESSAGE_CLASSES);
                    // The whole payload is a single JoinRequest object.
                    jr = (JoinRequest) ois.readObject();
                } catch (Exception e) {
                    log.log(Level.SEVERE, "FATAL: " +
                        "Unexpected exception occurred whilst reading a " +
                        "REQUEST_JOIN_APPROVE message.", e);
                    return true;
                }

                try {
                    ((TunnelInitiatorListenerIF) listeners[channelNumber]).joinRequest(jr);
                } catch (Exception e) {
                    log.log(Level.WARNING, "Received unexpected exception " +
                        "whilst invoking callback.", e);
                }

                break;
            case InfraMessageTypes.PARTICIPANT_JOINED:
                log.log(Level.FINEST, "PARTICIPANT_JOINED message received");

                Participant p = null;
                bais = new ByteArrayInputStream(tm.getContent());

                try {
                    ois = new ObjectInputStream(bais);
                    ois.setObjectInputFilter(MESSAGE_CLASSES);
                    // The whole payload is a single Participant object.
                    p = (Participant) ois.readObject();
                } catch (Exception e) {
                    log.log(Level.SEVERE, "FATAL: " +
                        "Unexpected exception occurred whilst reading a " +
                        "PARTICIPANT_JOINED message.", e);
                    return true;
                }

                try {
                    listeners[channelNumber].participantJoined(p);
                } catch (Exception e) {
                    log.log(Level.WARNING, "Received unexpected exception " +
                        "whilst invoking callback.", e);
                }

                break;
            case InfraMessageTypes.PARTICIPANT_LEFT:
                log.log(Level.FINEST, "PARTICIPANT_LEFT message received");

                // Initialised only so the variable is assigned. The value read from the message
                // always replaces it before use.
                Boolean terminated = false;
                boolean wasTerminated = false;
                boolean me = false;
                bais = new ByteArrayInputStream(tm.getContent());

                try {
                    ois = new ObjectInputStream(bais);
                    ois.setObjectInputFilter(MESSAGE_CLASSES);
                    p = (Participant) ois.readObject();
                    // The second object must be a Boolean. Anything else fails the cast inside the
                    // try and is treated as an unreadable message.
                    terminated = (Boolean) ois.readObject();
                } catch (Exception e) {
                    log.log(Level.SEVERE, "FATAL: " +
                        "Unexpected exception occurred whilst reading a " +
                        "PARTICIPANT_LEFT message.", e);
                    return true;
                }

                wasTerminated = terminated.booleanValue();

                // If it's me, clear the tunnel's conference registration.
                if (tunnels[channelNumber].getParticipantID() == p.getParticipantID()) {
                    me = true;

                    tunnels[channelNumber].setConferenceID(-1);
                    tunnels[channelNumber].setParticipantID((short) -1);
                    tunnels[channelNumber].setConferenceStatus(Tunnel.CONF_STATUS_TERMINATED);
                }

                try {
                    listeners[channelNumber].participantLeft(p, me, wasTerminated);
                } catch (Exception e) {
                    log.log(Level.WARNING, "Received unexpected exception " +
                        "whilst invoking callback.", e);
                }

                break;
            default:
                log.log(Level.WARNING, "Unknown message type submitted to " +
                    "this handler");

                return false;
        }

        return true;
    }
}
