/*
 * Keeps the local state of one channel in the example app and holds its log messages. While the
 * channel is in the foreground, logMessage prints each line at once. Otherwise lines are kept in
 * an in-memory buffer until spewMessages prints them inside a block labelled with the channel
 * number and then empties the buffer.
 */
package com.sun.srs.tunneling.apps;

import com.sun.srs.tunneling.client.api.Tunnel;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**

   Used by example app to keep track of a channel locally

*/
public class ChannelContext {

    public ChannelContext(String description) {

        this.description = description;
        isInitiator = false;
        isForeground = false;
        channelActive = true;
        // Autoflush makes each println write straight into baos, so spewMessages sees every line
        // logged so far.
        inMemoryStream = new PrintStream(baos, true );
    }

    /**
     * Synchronized with spewMessages, so a line is never added while the buffer is being copied
     * and reset.
     */
    public synchronized void logMessage(String s) {
        if (isForeground ) {
            System.out.println(s);
        }
        else {
            inMemoryStream.println(s);
        }

    }

    public synchronized void spewMessages() {

        // The buffer is copied and then reset, so the next call prints only lines logged after
        // this one.
        byte [] content = baos.toByteArray();
        baos.reset();
        System.out.println("\n\n<Channel: " + channelNumber
                           + " Messages>");
        ByteArrayInputStream bais = new ByteArrayInputStream(content);
        InputStreamReader isr = new InputStreamReader(bais);
        BufferedReader br = new BufferedReader(isr);
        try {
            // readLine splits the copied bytes on line breaks and prints each line again on
            // standard output.
            for( String line = br.readLine();
                 line != null;
                 line = br.readLine() ) {
                System.out.println(line);
                                 
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("</Channel: " + channelNumber
                           + " Messages>");

    }

    public String getDescription() {
        return description;
    }

    public void setInitiator(boolean isInitiator) {
        this.isInitiator = isInitiator;
    }

    public boolean isInitiator() {
        return isInitiator;
    }

    public boolean isForeground() {
        return isForeground;
    }

    public void setForeground(boolean isForeground) {
        this.isForeground = isForeground;
    }

    public void setChannelNumber(int channelNumber) {
        this.channelNumber = channelNumber;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public void setChannelActive(boolean channelActive) {
        this.channelActive = channelActive;
    }

    public boolean isChannelActive() {
        return channelActive;
    }

    public void setTunnel(Tunnel tunnel) {
        this.tunnel = tunnel;
    }

    public Tunnel getTunnel() {
        return tunnel;
    }

    /**
     * Equality uses only the channel number and description; the active flag, foreground flag and
     * tunnel are ignored. Description must not be null.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ChannelContext) ) {
            return false;
        }
            
        ChannelContext other = (ChannelContext) o;

        if (channelNumber != other.getChannelNumber() ) {
            return false;
        }

        if (!description.equals(other.getDescription() )) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        // Matches equals; for example, channel 2 with description "a" gives 2*31 + 97 = 159.
        return channelNumber * 31 + description.hashCode();
    }
    
    private String description;
    private boolean channelActive;
    private boolean isForeground;
    private boolean isInitiator;
    private int channelNumber;
    private Tunnel tunnel;

    private ByteArrayOutputStream baos = new ByteArrayOutputStream();
    private PrintStream inMemoryStream;

}
