package com.sun.srs.inca.exceptions;

/**
 * STAND-IN for the INCA client library of Sun's SEMS user directory, which
 * cannot be had here: the account exists but may not be used (embargoed).
 */
public class INCANotAuthorizedException extends Exception {

    public INCANotAuthorizedException(String msg) {
        super(msg);
    }
}
