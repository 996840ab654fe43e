/*
 * Hands out increasing int instance numbers, starting at 1, from one shared generator that is
 * created lazily. Callers get the generator through getInstance and then draw numbers from it; a
 * reset makes numbering start again at 1.
 */
package com.sun.srs.tunneling.util.misc;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InstanceNumberGenerator {
    
    private static InstanceNumberGenerator ing = null;
    private static Logger log = Logger.getLogger("com.sun.srs.tunneling.util.misc.InstanceNumberGenerator.class");

    /**
     * Instance counter
     */
    private int instNum;
    
    /**
     * Constructor
     */
    private InstanceNumberGenerator() {
        instNum = 1;
    }
    
    
    /**
     * The synchronized static method ensures that only one generator is ever created, even when
     * the first calls race.
     */
    public static synchronized InstanceNumberGenerator getInstance() {
        log.log(Level.FINEST, "getInstance called");
        if (ing == null) {
            ing = new InstanceNumberGenerator();
        }
        return ing;
    }
    
    /**
     * Generate and return a unique instance number
     */
    synchronized public int generateInstanceNumber() {
        log.log(Level.FINEST, "generateInstanceNumber called");
        // The post-increment returns the current value and then advances it, so the first three
        // calls give 1, 2 and 3. Synchronization keeps two callers from receiving the same number.
        return instNum++;
    }
    
    /**
     * Reset the generator back to an intial state
     */
    
    synchronized public void resetGenerator() {
        log.log(Level.FINEST, "resetGenerator called");
        // After a reset, numbers that were handed out before it will be issued again.
        instNum = 1;
    }
}
