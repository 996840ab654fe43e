/*
 * Defines the short message type codes for infrastructure messages, grouped in numbered ranges.
 * Misc messages start at 1, conference messages at 50 and authentication messages at 100. Within a
 * range, each code is one more than the code before it.
 */
package com.sun.srs.tunneling.util.misc;

public class InfraMessageTypes {
    
    public static final short UNKNOWN = 0;

    /**
     * Each group adds offsets to its base. The sums are compile-time constants that fit in a
     * short, so they need no cast; ECHO, TIMING_MSG and START_TUNNELING_APP come out as 1, 2 and
     * 3.
     */
    private static final short MISC_MSG_BASE = 1;
    public static final short ECHO = MISC_MSG_BASE;
    public static final short TIMING_MSG = MISC_MSG_BASE + 1;
    public static final short START_TUNNELING_APP = MISC_MSG_BASE + 2;
    
    /**
     * Conference codes are chained, each defined as the previous code plus one. They run from 50
     * for CREATE_CONFERENCE to 71 for CONFERENCE_CANNOT_BE_PERSISTED.
     */
    private static final short CONF_MSG_BASE = 50;
    public static final short CREATE_CONFERENCE = CONF_MSG_BASE;
    /**
     * Inserting a new code in this chain shifts every later code up by one. Any peer still using
     * the old numbers would then misread those messages.
     */
    public static final short CONFERENCE_CREATED = CREATE_CONFERENCE + 1;
    public static final short TERMINATE_CONFERENCE = CONFERENCE_CREATED + 1;
    public static final short CONFERENCE_TERMINATED = TERMINATE_CONFERENCE + 1;
    public static final short DUMP_CONFERENCE = CONFERENCE_TERMINATED + 1;
    public static final short CONFERENCE_DUMP = DUMP_CONFERENCE + 1;
    public static final short CREATE_INVITATION_KEY = CONFERENCE_DUMP + 1;
    public static final short INVITATION_KEY_CREATED = CREATE_INVITATION_KEY + 1;
    public static final short CREATE_INIT_REJOIN_KEY = INVITATION_KEY_CREATED + 1;
    public static final short INIT_REJOIN_KEY_CREATED = CREATE_INIT_REJOIN_KEY + 1;
    public static final short CREATE_PART_REJOIN_KEY = INIT_REJOIN_KEY_CREATED + 1;
    public static final short PART_REJOIN_KEY_CREATED = CREATE_PART_REJOIN_KEY + 1;
    public static final short REQUEST_JOIN = PART_REJOIN_KEY_CREATED + 1;
    public static final short JOIN_RESPONSE = REQUEST_JOIN + 1;
    public static final short REQUEST_JOIN_APPROVE = JOIN_RESPONSE + 1;
    public static final short JOIN_APPROVE_RESPONSE = REQUEST_JOIN_APPROVE + 1;
    public static final short PARTICIPANT_JOINED = JOIN_APPROVE_RESPONSE + 1;
    public static final short PARTICIPANT_LEAVING = PARTICIPANT_JOINED + 1;
    public static final short PARTICIPANT_LEFT = PARTICIPANT_LEAVING + 1;
    public static final short TERMINATE_PARTICIPANT = PARTICIPANT_LEFT + 1;
    public static final short LOG_CONFERENCE_MSG = TERMINATE_PARTICIPANT + 1;
    public static final short CONFERENCE_CANNOT_BE_PERSISTED = LOG_CONFERENCE_MSG + 1;
    
    /**
     * The authentication codes are 100, 101 and 102, far enough from the conference range that the
     * chain above can grow to 99 before the ranges collide.
     */
    private static final short AUTH_MSG_BASE = 100;
    public static final short AUTH_TUNNEL_USER_REQ_LP = AUTH_MSG_BASE;
    public static final short AUTH_TUNNEL_USER_REQ_TK = AUTH_TUNNEL_USER_REQ_LP + 1;
    public static final short AUTH_TUNNEL_USER_RES = AUTH_TUNNEL_USER_REQ_TK + 1;
    
    private static final short SYSTEMSEARCH_MSG_BASE = 150;
}
