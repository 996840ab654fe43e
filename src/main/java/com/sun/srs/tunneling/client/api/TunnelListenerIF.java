package com.sun.srs.tunneling.client.api;

import com.sun.srs.tunneling.util.api.Participant;
import com.sun.srs.tunneling.util.api.TunnelMessage;

/**
 * This interface defines the methods that need to be implemented by an
 * <code>Object</code> in order that it be called back as a result of any
 * events that have occurred to the entities that are constituents of a
 * tunneling engagement.
 */
public interface TunnelListenerIF {

    /**
     *
     * This method is called whenever a participant in a tunneling engagement leaves
     * an active conference.
     *
     * @param participant is the {@link com.sun.srs.tunneling.util.api.Participant Participant}
     *                    that left a conference
     * @param me assumes a value of true if the player who left is this
     *           tunnel's own, which is then 'removed' from the conference
     * @param wasTerminated assumes a value of true if the player was terminated,
     *                      false if he/she left the conference of his/her own accord
     *
     */
    public void participantLeft(Participant participant,
            boolean me,
            boolean wasTerminated);

    /**
     *
     * This method is called whenever a participant joins an active conference.
     *
     * @param participant is the {@link com.sun.srs.tunneling.util.api.Participant Participant}
     *                    that just joined a conference
     */
    public void participantJoined(Participant participant);

    /**
     * This method is called whenever a conference terminates.
     *
     * @param reason is a string indicating the reason for termination
     */
    public void conferenceTerminated(String reason);

    /**
     * This method is called in response to receipt of a message on the tunnel.
     *
     * @param msg is the message
     */
    public void receiveMessage(TunnelMessage msg);
}
