package com.sun.srs.tunneling.util.api;

/**
 * Values shared between the client and server side APIs.
 */
public class SharedValues {                                                    

    /**
     * The target returned an unknown value.
     */
    public static final int JOIN_UNKNOWN = 0;

    /**
     * The join was denied because of a bad invitation key.
     */
    public static final int JOIN_DENIED_BADKEY = 1;

    /**
     * The target attempted to join a conference that has been terminated.
     */
    public static final int JOIN_DENIED_NOCONFERENCE = 2;


    /**
     * The target rejected the conference because it was the wrong
     * application.
     */
    public static final int JOIN_DENIED_WRONGAPP = 3;


    /**
     * The target rejected the conference for some unknown reason.    
     */
    public static final int JOIN_DENIED_NOREASON = 4;


    /*
     * The target rejected the conference because it was the
     * wrong invitee.
     */
    public static final int JOIN_DENIED_WRONGUSER = 5;

    /**
     * The target rejected the conference because it was no longer
     * needed.
     */
    public static final int JOIN_DENIED_USER_UNNEEDED = 6;

    /**
     * The join was approved.
     */
    public static final int JOIN_APPROVED = 100;
}
