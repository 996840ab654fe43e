package com.sun.srs.inca.communication;

/**
 * STAND-IN for the INCA client library of Sun's SEMS user directory, which
 * cannot be had here. In the real library this class sends the commands to
 * the directory's EJB server; ShowSemsUser only names it to quieten its
 * log4j logger, and the stand-in reads a local users file instead.
 */
public class EjbCommandSender {
}
