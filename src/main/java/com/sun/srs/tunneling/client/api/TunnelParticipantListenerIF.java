package com.sun.srs.tunneling.client.api;

import com.sun.srs.tunneling.util.api.Conference;

/**
 * This interface extends {@link TunnelListenerIF TunnelListenerIF} with
 * participant related events.
 */
public interface TunnelParticipantListenerIF extends TunnelListenerIF {

    /**
     * Unknown error
     */
    public static final int JOIN_UNKNOWN = 0;
    /**
     * Target has bad invitation key error
     */
    public static final int JOIN_DENIED_BADKEY = 1;
    /**
     * Conference does not exist error
     */
    public static final int JOIN_DENIED_NOCONFERENCE = 2;
    /** A Target has indicated the wrong application identifier */
    public static final int JOIN_DENIED_WRONGAPP = 3;
    /** Generic error denoting denial of join */
    public static final int JOIN_DENIED_NOREASON = 4;
    /** Target joined the conference successfully */
    public static final int JOIN_APPROVED = 100;

    /**
     * This method is invoked in the implementing object in response to a
     * request of this participant to <code>join</code> a conference.
     *
     * @param id represents <code>TunnelParticipantListenerIF.JOIN_APPROVED</code> if
     *           the <code>join</code> operation was carried out successfully,
     *           or any of the other state constants to indicate the reason
     *           that the <code>join</code> request was not accomodated
     * @param conf is the {@link tunneling.util.api.Conference Conference} relevant
     *             to the method call
     */
    public void joinResponse(int id, Conference conf);
}
