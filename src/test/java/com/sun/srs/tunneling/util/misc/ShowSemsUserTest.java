package com.sun.srs.tunneling.util.misc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.srs.tunneling.Proc;

import org.junit.Test;

public class ShowSemsUserTest {

    private static final String MAIN = "com.sun.srs.tunneling.util.misc.ShowSemsUser";

    private String run(String... args) throws Exception {
        return new Proc(MAIN, args).finish();
    }

    @Test
    public void printsTheRecordOfAUserWithTheRightPassword() throws Exception {
        String out = run("-h", "localhost", "-p", "1099", "-u", "alice", "-s", "wonderland");
        assertTrue(out, out.contains("Login Successful."));
        assertTrue(out, out.contains("      Full Name: Alice Liddell"));
        assertTrue(out, out.contains("          Email: alice@example.com"));
        assertTrue(out, out.contains("    Description: Initiates support conferences"));
    }

    @Test
    public void saysWhyALoginFails() throws Exception {
        // Without -p, only the usage line is expected.
        String out = run("-h", "localhost", "-u", "alice", "-s", "wonderland");
        assertTrue(out, out.contains("Usage: ShowSemsUSer -h semshost -p <port> -u userid -s passwd"));
        out = run("-h", "localhost", "-p", "1099", "-u", "nobody", "-s", "x");
        assertTrue(out, out.contains("Unknown SEMS user: nobody"));
        out = run("-h", "localhost", "-p", "1099", "-u", "alice", "-s", "wrong");
        assertTrue(out, out.contains("Invalid password for user: alice"));
        // A wrong password must print no part of the user's record.
        assertFalse(out, out.contains("Full Name"));
        // carol must be marked embargoed in the users file for this message to appear.
        out = run("-h", "localhost", "-p", "1099", "-u", "carol", "-s", "singer");
        assertTrue(out, out.contains("The client is not allowed to use this account (embargoed?)"));
    }
}
