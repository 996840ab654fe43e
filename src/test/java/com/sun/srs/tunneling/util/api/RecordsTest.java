package com.sun.srs.tunneling.util.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.srs.tunneling.apps.ChannelContext;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

/**
 * The conference records as the client compares, hashes and lists them.
 */
public class RecordsTest {

    private static Participant participant(int id, int state, Date joined) {
        // id == 1 makes participant 1 the initiator, the position that TunnelServer fills with
        // isInitiator().
        return new Participant((short) id, "host", "user" + id, null, id == 1, false, state, joined, null);
    }

    @Test
    public void equalRecordsAreFoundInHashSets() {
        Date joined = new Date();
        Set set = new HashSet();
        set.add(participant(2, Participant.PARTICIPANT_STATE_ACTIVE, joined));
        // A distinct Date with the same time, so equals and hashCode must compare values, not
        // identity.
        assertTrue(set.contains(participant(2, Participant.PARTICIPANT_STATE_ACTIVE, new Date(joined.getTime()))));

        ChannelContext cc = new ChannelContext("chan");
        cc.setChannelNumber(3);
        set.add(cc);
        ChannelContext same = new ChannelContext("chan");
        same.setChannelNumber(3);
        assertTrue(set.contains(same));

        TunnelMessageHeader header = new TunnelMessageHeader((short) 1, (short) 2, (short) 16384);
        assertTrue(new TunnelMessage(header).equals(new TunnelMessage(header)));
    }

    @Test
    public void activeOnlyListsAnInitiatorWhoLeftNoMore() {
        Date now = new Date();
        Vector participants = new Vector();
        participants.add(participant(1, Participant.PARTICIPANT_STATE_LEFT_CONFERENCE, now));
        participants.add(participant(2, Participant.PARTICIPANT_STATE_ACTIVE, now));
        Conference c = new Conference("conf", "app", 1, now, null, now, participants, false, null);
        // With the second flag set, only participant 2 is counted; the initiator who left is
        // dropped.
        assertEquals(1, c.getParticipantList(true, true).size());
        assertEquals(2, c.getParticipantList(true, false).size());
    }
}
