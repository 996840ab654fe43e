package com.sun.srs.tunneling.util.misc;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks which of MAX_CHANNELS channel numbers are in use, one bit per channel in channelBits.
 * Every method that reads or changes the mask is synchronized on this instance.
 */
public class ConnectionChannelManager {
    
    /** Each of the low 16 bits of 'channelBits' stands for one channel,
     *  numbered from the low-order bit as 0. A bit value of 1 indicates
     *  that the corresponding channel is allocated; a value of 0 indicates
     *  that the corresponding channel is free:
     *
     *  0000000000000001 - Channel 0 allocated
     *  0000000000000010 - Channel 1 allocated
     *  0000000000000100 - Channel 2 allocated
     *  0000000000001000 - Channel 3 allocated
     *  ................
     *  1000000000000000 - Channel 15 allocated
     *
     *  Hence 'channel bits' of all 0's means there are no allocated channels,
     *  and 'channel bits' of all 1's means all channels are allocated.
     */
    
    public static final int MAX_CHANNELS = 16;
    private int channelBits;
    private static Logger log = Logger.getLogger("com.sun.srs.tunneling.util.misc.ConnectionChannelManager.class");
    
    public ConnectionChannelManager() {
        // A new manager starts with every channel free.
        freeAllChannels();
    }
    
    /**
     * Free allocated channels. Once this method is calls,
     * all previously allocated channels are free and ready
     * for reassignment.
     */
    synchronized public void freeAllChannels() {
        log.log(Level.FINEST, "freeAllChannels called");
        channelBits = 0;
    }
    
    /**
     * Retrieve number of free channels.
     *
     * @return Number of free channels
     */
    synchronized public int getFreeChannelCount() {
        log.log(Level.FINEST, "getFreeChannelCount called");
        int count = 0;
        int position;
        int bitMask;
        // Tests each of the low 16 bits. For example, channelBits 0b0101 gives 14 free channels.
        for (int i = 0; i < MAX_CHANNELS; i++) {
            bitMask = 1 << i;
            position = channelBits & bitMask;
            if (position == 0) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Retrieve number of allocated channels.
     *
     * @return Number of allocated channels
     */
    synchronized public int getAllocatedChannelCount() {
        log.log(Level.FINEST, "getAllocatedChannelCount called");
        int count = 0;
        int position;
        int bitMask;
        // Same scan as getFreeChannelCount, counting set bits instead. For example, channelBits
        // 0b0101 gives 2.
        for (int i = 0; i < MAX_CHANNELS; i++) {
            bitMask = 1 << i;
            position = channelBits & bitMask;
            if (position != 0) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Get the number of the first available channel
     *
     * @return Ordinal of first available channel; -1 if no channels
     *               available.
     */
    private int firstFree() {
        // Not synchronized itself; its only caller, allocateChannel, already holds this object's
        // lock. The lowest free number wins, so 0b0111 gives 3.
        int position;
        int bitMask;
        for (int i = 0; i < MAX_CHANNELS; i++) {
            bitMask = 1 << i;
            position = channelBits & bitMask;
            if (position == 0) {
                return i;
            }
        }
        return -1;
    }
    
    // Use for debugging
    synchronized public void displayChannelBits() {
        String s = "ChannelBits: ";
        int bitMask;
        int position;
        // Prints from channel 15 down to 0, so the output reads in the same order as the bit
        // diagrams above.
        for (int i = (MAX_CHANNELS - 1); i >= 0; i--) {
            bitMask = 1 << i;
            position = channelBits & bitMask;
            if (position != 0) {
                s = s + "1 ";
            } else {
                s = s + "0 ";
            }
        }
        System.out.println(s);
    }
    
    /**
     * Allocate a channel.
     *
     * @return the channel allocated as an int; -1 if no channels
     *         available
     */
    synchronized public int allocateChannel() {
        log.log(Level.FINEST, "allocatedChannel called");
        int ff = firstFree();
        // When all 16 channels are taken, -1 is returned and the mask is left unchanged.
        if (ff == -1) {
            return ff;
        }
        // Sets the chosen bit. For example, 0b0011 with ff 2 becomes 0b0111.
        channelBits = channelBits | (1 << ff);
        return ff;
    }
    
    /**
     * Free the allocated channel.
     *
     * @param channelNumber - the channel being freed
     *
     * @throws IllegalArgumentException - the channel being freed is greater
     *                            than 15
     */
    synchronized public void freeChannel(int channelNumber) {
        log.log(Level.FINEST, "freeChannel called");
        // Numbers above 15 are rejected before the mask is touched.
        if (channelNumber > 15) {
            throw new IllegalArgumentException("Channel number out of range");
        }
        // Clearing a bit that is already clear leaves the mask unchanged, so freeing a free
        // channel does not throw.
        channelBits = channelBits & ~(1 << channelNumber);
    }
    
    /**
     * Mark a channel as allocated.
     *
     * @param channelNumber - The channel number to be marked as allocated
     *
     * @throws IllegalArgumentException - the channel is greater than 15
     */
    synchronized public void markChannelAsAllocated(int channelNumber) {
        log.log(Level.FINEST, "markChannelAsAllocated called");
        if (channelNumber > 15) {
            throw new IllegalArgumentException("Channel number out of range");
        }
        // Shift binds tighter than OR, so this sets one bit. Marking a channel that is already
        // allocated leaves the mask unchanged.
        channelBits = channelBits | 1 << channelNumber;
    }
    
    /**
     * Determine if a channel is allocated
     *
     * @param channelNumber - the channel number
     *
     * @throws IllegalArgumentException - if the channel lieis greater than 15
     *
     * @return boolean - true if channel has been allocated; otherwise false is
     *                   returned
     */
    synchronized public boolean isChannelAllocated(int channelNumber) {
        log.log(Level.FINEST, "isChannelAllocated called");
        if (channelNumber > 15) {
            throw new IllegalArgumentException("Channel number out of range");
        }
        return ((channelBits & (1 << channelNumber)) != 0);
    }
    
}
