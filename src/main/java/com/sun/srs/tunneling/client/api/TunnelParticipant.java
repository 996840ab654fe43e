package com.sun.srs.tunneling.client.api;

import com.sun.srs.tunneling.util.api.TunnelMessage;
import com.sun.srs.tunneling.util.api.TunnelMessageHeader;
import com.sun.srs.tunneling.util.misc.InfraMessageTypes;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This concrete class extends the class <code>Tunnel</code> and
 * provides implementations for participant related tunneling functionality:
 * <br><br>
 * <li>Participant joining of a {@link tunneling.util.api.Conference Conference}</li>
 * <li>Participant leaving of a {@link tunneling.util.api.Conference Conference}</li>
 * <br><br>
 * All additional responsibilities are handled in its parent class:
 * {@link Tunnel Tunnel}
 */
public class TunnelParticipant extends Tunnel {

    /**
     * This instance of the Logger is used to log messages emanating from
     * <code>TunnelParticipant.java</code>
     */
    private static Logger log =
            Logger.getLogger(
            "com.sun.srs.tunneling.client.api.TunnelParticipant.class");

    /**
     * This constructor instantiates a <code>TunnelParticipant</code> and sends
     * a request to join the {@link tunneling.util.api.Conference <code>Conference</code>}
     * identified by <code>invitationKey</code>.
     *
     * @param user represents the {@link TunnelUser <code>TunnelUser</code>} for
     * which this tunnel has been chartered
     * @param listener is an instance implementing the <code>TunnelParticipantListenerIF</code>
     * interface. This instance will be called back as a result of engagement-related
     * events
     * @param applicationName is the name of the application that extends the tunnel
     * @param invitationKey is the invitation key for the
     * {@link tunneling.util.api.Conference Conference}
     * @param isTarget is a boolean value indicating if this is a target initiated
     * tunnel.
     * @throws IllegalArgumentException if <code>invitationKey</code> is null
     * @throws java.io.IOException if the join request could not be written or sent
     */
    public TunnelParticipant(TunnelUser user,
            TunnelParticipantListenerIF listener,
            String applicationName,
            String invitationKey,
            boolean isTarget) throws IOException {
        // Java requires the super call first, so the tunnel is built and registered before
        // invitationKey is checked for null.
        super(user, applicationName, false, isTarget, listener);
        log.log(Level.FINEST, "In TunnelParticipant(....)");
        if (invitationKey == null) {
            throw new IllegalArgumentException("invitationKey cannot be null");
        }
        TunnelMessageHeader tmh =
                new TunnelMessageHeader(TunnelMessageHeader.DEST_SERVER,
                InfraMessageTypes.REQUEST_JOIN);
        TunnelMessage tm = new TunnelMessage(tmh);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // ObjectOutputStream writes a stream header before the fields, so the server must read
        // this payload with an ObjectInputStream.
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        // Write out the following fields in this order: (1) invitationKey
        // (2) applicationName (3) login (4) userInfo (5) unique host
        // identifier (6) isTarget flag
        oos.writeUTF(invitationKey);
        // writeUTF throws NullPointerException on a null string, and UTFDataFormatException if the
        // encoded form exceeds 65535 bytes.
        oos.writeUTF(applicationName);
        oos.writeUTF(user.getLogin());
        oos.writeObject(user.getUserInfo());
        oos.writeUTF(getUniqueHostIdentifier());
        oos.writeBoolean(isTarget);
        // ObjectOutputStream buffers primitive data, so without this flush baos could be missing
        // the trailing fields.
        oos.flush();
        tm.setContentFromStream(baos);
        sendMessage(tm);
    }

    /**
     * This method strives to
     * enable the <code>TunnelParticipant</code> to leave an active
     * {@link tunneling.util.api.Conference Conference}.
     *
     * @throws IllegalStateException if the participant is not part of an
     * active conference
     * @throws java.io.IOException represents a set of network related failures
     * that would bring about IOExceptions
     */
    public void leaveConference() throws IOException {
        log.log(Level.FINEST, "leaveConference called");
        // -1 marks a tunnel that is not currently in a conference.
        if (conferenceID == -1) {
            throw new IllegalStateException(
                    "Participant is not part of an active conference");
        }
        TunnelMessageHeader tmh =
                new TunnelMessageHeader(TunnelMessageHeader.DEST_SERVER,
                InfraMessageTypes.PARTICIPANT_LEAVING);
        TunnelMessage tm = new TunnelMessage(tmh);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Unlike the join request, this payload uses a plain DataOutputStream with no stream
        // header: 8 bytes, two big-endian ints. For example, conference 7 and participant 3 are
        // sent as 00 00 00 07 00 00 00 03.
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(conferenceID);
        dos.writeInt(participantID);
        dos.flush();
        tm.setContentFromStream(baos);
        sendMessage(tm);
    }
}
