package com.sun.srs.inca.exceptions.notFound;

/**
 * STAND-IN for the INCA client library of Sun's SEMS user directory, which
 * cannot be had here: the directory has no such user.
 */
public class INCAUserNotFoundException extends Exception {

    public INCAUserNotFoundException(String msg) {
        super(msg);
    }
}
