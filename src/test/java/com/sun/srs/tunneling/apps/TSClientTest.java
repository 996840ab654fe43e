package com.sun.srs.tunneling.apps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.srs.tunneling.Proc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * TSClient's jobs, typed at TSClient processes against the tunnel server stand-in.
 */
public class TSClientTest {

    private List procs = new ArrayList();

    @After
    public void killClients() {
        for (Iterator i = procs.iterator(); i.hasNext();) {
            ((Proc) i.next()).kill();
        }
    }

    private Proc login(String user, String password) throws Exception {
        Proc p = Proc.login(user, password);
        procs.add(p);
        return p;
    }

    /* alice's TSClient at the initiator menu of a new conference */
    private Proc initiator() throws Exception {
        Proc a = login("alice", "wonderland");
        a.send("1", "chan-a", "myapp", "a conference", "n");
        a.await("Conference ID: \\d+");
        return a;
    }

    private String invitationKey(Proc a) throws Exception {
        a.send("12", "300");
        String key = a.await("Key is: \\S+").substring(8);
        a.send("");
        return key;
    }

    /* bob's TSClient, asking to join with the key */
    private Proc joiner(String key) throws Exception {
        Proc b = login("bob", "builder");
        b.send("2", "chan-b", key, "myapp", "n");
        return b;
    }

    /* bob's TSClient, approved into alice's conference */
    private Proc joined(Proc a) throws Exception {
        Proc b = joiner(invitationKey(a));
        a.await("i-joinRequest called");
        a.send("13", "1", "1", "");
        b.await("Response is: 100");
        a.await("i-participantJoined called");
        return b;
    }

    @Test
    public void timingLevelShowsEachCallsTime() throws Exception {
        Proc.standIn();
        Proc p = new Proc(Proc.TSCLIENT);
        procs.add(p);
        p.send("1", "5", "4", "alice", "wonderland");
        p.await("FINER: createTunnelUser call: \\d+ms");
    }

    @Test
    public void wrongPasswordOffersARetryThenTheUserIsDisplayed() throws Exception {
        Proc.standIn();
        Proc p = new Proc(Proc.TSCLIENT);
        procs.add(p);
        p.send("4", "alice", "wrong");
        p.await("User did not authenticate");
        p.await("Would you like to try again \\?");
        p.send("y", "alice", "wonderland");
        p.await("User authenticated");
        p.send("4");
        p.await("Full Name: Alice Liddell");
    }

    @Test
    public void initiatingCreatesAConference() throws Exception {
        Proc a = login("alice", "wonderland");
        a.send("1", "chan-a", "myapp", "a conference", "n");
        a.await("i-conferenceCreated called\\s+Conference ID: \\d+");
        a.await("Initiator Options Menu - Channel: 0");
    }

    @Test
    public void showsTheState() throws Exception {
        Proc a = initiator();
        a.send("1", "");
        a.await("Application name: myapp");
        a.send("3", "");
        a.await("Is initiator: true");
        a.send("6", "");
        a.await("Conference status: 2");
        a.send("8", "");
        a.await("<Conference>[\\s\\S]*Description: a conference[\\s\\S]*User Login: alice");
        a.send("9", "");
        a.await("Application name: myapp");
        a.send("10", "");
        a.await("Participant id: 1");
        a.send("11", "");
        a.await("ParticipantID: 1\\s+User Login: alice");
    }

    @Test
    public void createsAnInvitationKey() throws Exception {
        Proc a = initiator();
        a.send("12", "60");
        a.await("Key is: [0-9a-f-]{36}");
    }

    @Test
    public void joinerIsApprovedOrDenied() throws Exception {
        Proc a = initiator();
        Proc b = joined(a);
        b.await("Conference ID: \\d+");
        b.await("Participant Options Menu");

        Proc c = joiner(invitationKey(a));
        a.await("i-joinRequest called");
        a.send("13", "1", "2", "");
        c.await("Response is: 4");
    }

    @Test
    public void messagesGoToEveryoneOrToOne() throws Exception {
        Proc a = initiator();
        Proc b = joined(a);
        a.send("15", "1");
        b.await("p-receiveMessage called[\\s\\S]*Source: 1\\s+Destination: 32767[\\s\\S]*Content Length=100<");
        a.send("5");
        a.await("2 - bob");
        a.send("2");
        b.await("p-receiveMessage called[\\s\\S]*Destination: 2[\\s\\S]*Content Length=100<");
        a.send("4");
        b.await("Content Length=1000000<");
        a.send("9", "hello");
        b.await("Flags: 1");
        Proc.standIn().await("Logged message in conference \\d+ from participant 1");
        a.send("10", "1000");
        a.await("Round trip message time \\(ms\\): \\d+");
        a.send("");
        b.send("13", "2");
        a.await("i-receiveMessage called[\\s\\S]*Source: 2[\\s\\S]*Content Length=10000<");
    }

    @Test
    public void logsAStringAndStartsARemoteApplication() throws Exception {
        Proc a = initiator();
        a.send("14", "something to log");
        Proc.standIn().await("Log message of conference \\d+: something to log");
        a.send("16", "srs-42", "SUNWapp", "-v");
        Proc.standIn().await("Start application in conference \\d+: srsID srs-42, package SUNWapp, command line -v");
    }

    @Test
    public void initiatorTerminatesAParticipant() throws Exception {
        Proc a = initiator();
        Proc b = joined(a);
        a.send("17");
        a.await("2 - bob");
        a.send("2");
        b.await("p-participantLeft called[\\s\\S]*me = true wasTerminated = true");
        a.await("i-participantLeft called[\\s\\S]*me = false wasTerminated = true");
    }

    @Test
    public void participantLeaves() throws Exception {
        Proc a = initiator();
        Proc b = joined(a);
        b.send("12");
        b.await("me = true wasTerminated = false");
        a.await("i-participantLeft called[\\s\\S]*ParticipantID: 2[\\s\\S]*me = false wasTerminated = false");
    }

    @Test
    public void initiatorTerminatesTheConference() throws Exception {
        Proc a = initiator();
        Proc b = joined(a);
        a.send("18");
        b.await("p-conferenceTerminated called with reason: Initiator requested termination.");
        a.await("i-conferenceTerminated called with reason: Initiator requested termination.");
    }

    @Test
    public void secondChannelKeepsTheFirstOnesMessagesUntilTheSwitch() throws Exception {
        Proc a = initiator();
        Proc b = joined(a);
        a.send("19", "1", "chan-2", "otherapp", "second conference", "n");
        a.await("Initiator Options Menu - Channel: 1");
        b.send("13", "1");
        Thread.sleep(1000);
        assertFalse(a.unseen().contains("i-receiveMessage"));
        a.send("19", "3", "7", "3", "0"); // channel 7 is not there: asked again
        a.await("<Channel: 0 Messages>\\s+i-receiveMessage called[\\s\\S]*Source: 2[\\s\\S]*</Channel: 0 Messages>");
        a.await("Initiator Options Menu - Channel: 0");
    }

    @Test
    public void quits() throws Exception {
        Proc p = login("alice", "wonderland");
        p.send("5");
        assertTrue(p.finish().contains("TunnelServices API Menu"));
        assertFalse(p.isAlive());
    }
}
