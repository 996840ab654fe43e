package com.sun.srs.tunneling.client.api;

/**
 * This class wraps relevant fields related to a join event.
 */
public class TunnelJoinEvent {

    /**
     * Unknown error
     */
    public static final int REASON_UNKNOWN = 0;
    /**
     * No error
     */
    public static final int REASON_OK = 1;
    /**
     * No reason available
     */
    public static final int REASON_NONE = 2;
    /**
     * Conference does not exist error
     */
    public static final int REASON_NO_CONFERENCE = 3;
    /**
     * The source participant is stored here but this class exposes no getter for it.
     */
    private TunnelParticipant source;
    private boolean status;
    /**
     * Holds the value passed to the constructor unchecked, so it may fall outside the REASON_*
     * constants 0 to 3.
     */
    private int reason;

    /**
     * This is the constructor for the object wrapper.
     *
     * @param source is the instance of the {@link TunnelParticipant TunnelParticipant}
     *               that shipped this event
     * @param status indicates whether the <code>join</code> was successful or not
     * @param reason represents the reason why {@link TunnelParticipant TunnelParticipant}
     *               was denied entry to the {@link tunneling.util.api.Conference Conference}
     */
    public TunnelJoinEvent(TunnelParticipant source,
            boolean status,
            int reason) {
        this.source = source;
        this.status = status;
        this.reason = reason;
    }

    /**
     * This method returns the success status of the <code>join</code> operation.
     *
     * @return a boolean indicating whether or not the <code>join</code>
     *         operation was successful
     */
    public boolean getJoinStatus() {
        // True means the join succeeded; read getReason() for the cause when it is false.
        return status;
    }

    /**
     * This method returns the <code>reason</code> why
     * {@link TunnelParticipant TunnelParticipant} was denied
     * entry to the {@link tunneling.util.api.Conference Conference}.
     *
     * @return one of the constants defined in {@link TunnelJoinEvent TunnelJoinEvent}
     *         detailing the reason for rejection
     */
    public int getReason() {
        // The value is returned as given, with no mapping or range check.
        return reason;
    }
}
