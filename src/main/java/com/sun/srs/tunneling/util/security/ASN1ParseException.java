package com.sun.srs.tunneling.util.security;

/**
 * This is a custom exception class to signal ASN1 parse errors.
 */
public class ASN1ParseException extends Exception {

    /**
     * Thrown by the parser when the key bytes break its expected layout.
     */
    public ASN1ParseException() {
        super();
    }

    public ASN1ParseException(String msg) {
        super(msg);
    }

}
