package com.sun.srs.tunneling.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.srs.tunneling.Proc;
import com.sun.srs.tunneling.client.handlers.AuthenticationHandler;
import com.sun.srs.tunneling.client.handlers.ConferenceHandler;
import com.sun.srs.tunneling.client.util.AsyncWaiter;
import com.sun.srs.tunneling.util.api.Conference;
import com.sun.srs.tunneling.util.api.JoinRequest;
import com.sun.srs.tunneling.util.api.Participant;
import com.sun.srs.tunneling.util.api.TunnelMessage;
import com.sun.srs.tunneling.util.api.TunnelMessageHeader;
import com.sun.srs.tunneling.util.misc.TunnelServiceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of conferences, keys and routing, through the client API in this
 * JVM: several tunnels, each on its own channel of the one connection.
 */
public class TunnelRulesTest {

    /** Records each listener call as a line. */
    static class Recorder implements TunnelInitiatorListenerIF, TunnelParticipantListenerIF {
        LinkedBlockingQueue events = new LinkedBlockingQueue();
        JoinRequest joinRequest;

        public void participantLeft(Participant p, boolean me, boolean terminated) {
            events.add("left " + p.getParticipantID() + " me=" + me + " terminated=" + terminated);
        }
        public void participantJoined(Participant p) { events.add("joined " + p.getParticipantID()); }
        public void conferenceTerminated(String reason) { events.add("terminated " + reason); }
        public void receiveMessage(TunnelMessage m) {
            events.add("message from " + m.getHeader().getSource() + " to " + m.getHeader().getDestination()
                       + " on channel " + m.getChannel());
        }
        public void joinRequest(JoinRequest jr) { joinRequest = jr; events.add("join request"); }
        public void conferenceCreated(Conference c) { events.add("created"); }
        public void conferenceCannotBePersisted() { events.add("not persisted"); }
        public void joinResponse(int id, Conference conf) { events.add("join response " + id); }

        String next() throws InterruptedException {
            String e = (String) events.poll(10, TimeUnit.SECONDS);
            if (e == null) {
                fail("no listener call");
            }
            return e;
        }
    }

    private TunnelUser user;

    @Before
    public void login() throws Exception {
        Proc.standIn();
        user = TunnelUser.createTunnelUser("alice", "wonderland");
    }

    private TunnelInitiator initiator(Recorder r) throws Exception {
        TunnelInitiator ti = new TunnelInitiator(user, r, "rules", "rules conference", false);
        assertEquals("created", r.next());
        return ti;
    }

    private TunnelParticipant join(TunnelInitiator ti, Recorder ir, String key, Recorder r) throws Exception {
        TunnelParticipant tp = new TunnelParticipant(user, r, "rules", key, false);
        assertEquals("join request", ir.next());
        ti.approveJoin(ir.joinRequest, 100);
        assertEquals("join response 100", r.next());
        assertEquals("joined " + tp.getParticipantID(), ir.next());
        return tp;
    }

    @Test
    public void tokenLoginPassesOnlyWithALiveInvitationKey() throws Exception {
        TunnelInitiator ti = initiator(new Recorder());
        TunnelUser target = TunnelUser.createTunnelUser(ti.createInvitationKey(60));
        assertEquals("targetuser", target.getLogin());
        try {
            TunnelUser.createTunnelUser("not-a-key");
            fail("token login passed");
        } catch (TunnelServiceException e) {
            assertEquals(TunnelServiceException.TOKEN_VALIDATION_ERROR, e.getErrorCode());
        }
    }

    @Test
    public void leaverIsToldOfItsLeavingAndRejoinsWithoutApproval() throws Exception {
        Recorder ir = new Recorder();
        TunnelInitiator ti = initiator(ir);
        Recorder pr = new Recorder();
        TunnelParticipant tp = join(ti, ir, ti.createInvitationKey(60), pr);
        String rejoinKey = tp.createRejoinKey(60);
        tp.leaveConference();
        assertEquals("left 2 me=true terminated=false", pr.next());
        assertEquals(-1, tp.getParticipantID());
        assertEquals(Tunnel.CONF_STATUS_TERMINATED, tp.getConferenceStatus());
        assertEquals("left 2 me=false terminated=false", ir.next());
        int channel = tp.getChannelNumber();
        tp.shutdownTunnel();

        Recorder r = new Recorder();
        TunnelParticipant back = new TunnelParticipant(user, r, "rules", rejoinKey, false);
        assertEquals("join response 100", r.next());
        assertEquals(2, back.getParticipantID());
        assertEquals(channel, back.getChannelNumber());
        assertEquals("joined 2", ir.next());
        assertNull(ir.events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aReplyThatComesBeforeTheWaitIsKept() throws Exception {
        TunnelInitiator ti = initiator(new Recorder());
        for (int i = 0; i < 3000; i++) {
            ti.getMessageTransitTime(10);
        }
    }

    @Test
    public void broadcastGoesToEveryOtherParticipantAndPointToPointToOne() throws Exception {
        Recorder ir = new Recorder();
        TunnelInitiator ti = initiator(ir);
        String key = ti.createInvitationKey(60);
        Recorder r2 = new Recorder();
        TunnelParticipant p2 = join(ti, ir, key, r2);
        Recorder r3 = new Recorder();
        TunnelParticipant p3 = join(ti, ir, key, r3);
        assertEquals("joined 3", r2.next());

        ti.sendMessage(new TunnelMessage(new TunnelMessageHeader((short) 32767, (short) 16384), new byte[10]));
        assertEquals("message from 1 to 32767 on channel " + p2.getChannelNumber(), r2.next());
        assertEquals("message from 1 to 32767 on channel " + p3.getChannelNumber(), r3.next());
        p2.sendMessage(new TunnelMessage(new TunnelMessageHeader((short) 3, (short) 16385), new byte[10]));
        assertEquals("message from 2 to 3 on channel " + p3.getChannelNumber(), r3.next());
        assertNull(ir.events.poll(300, TimeUnit.MILLISECONDS));
        assertNull(r2.events.poll(0, TimeUnit.MILLISECONDS));
    }

    @Test
    public void messagesHoldingOtherClassesAreRefused() throws Exception {
        Map userData = new HashMap();
        userData.put("INFRA_USER_OK", Boolean.TRUE);
        userData.put("HOME", new File("/home/alice"));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeInt(7);
        oos.writeObject(userData);
        oos.close();
        AuthenticationHandler ah = new AuthenticationHandler();
        AsyncWaiter aw = new AsyncWaiter("TunnelUserWaiter", 7) { };
        ah.registerWaiter(aw);
        ah.handleMessage((short) 102, new TunnelMessage(new TunnelMessageHeader((short) 1, (short) 102), baos.toByteArray()));
        assertNull(aw.waitForDataReturn(1));

        baos = new ByteArrayOutputStream();
        oos = new ObjectOutputStream(baos);
        oos.writeObject(new Participant((short) 2, "host", "bob", userData, false, false,
                                        Participant.PARTICIPANT_STATE_ACTIVE, new Date(), null));
        oos.close();
        Recorder r = new Recorder();
        ConferenceHandler ch = new ConferenceHandler();
        ch.registerTunnelAndListener(0, null, r);
        ch.handleMessage((short) 66, new TunnelMessage(new TunnelMessageHeader((short) 1, (short) 66), baos.toByteArray()));
        assertNull(r.events.poll());
    }
}
