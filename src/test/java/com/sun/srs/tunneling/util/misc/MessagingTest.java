package com.sun.srs.tunneling.util.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.sun.srs.tunneling.util.api.TunnelMessage;
import com.sun.srs.tunneling.util.api.TunnelMessageHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The framing of messages on a stream, and the threads and timers that
 * carry them over a connection.
 */
public class MessagingTest {

    private static TunnelMessage message(String text) {
        // Every message shares this header, so two messages with the same text must be equal.
        return new TunnelMessage(new TunnelMessageHeader((short) 1, (short) 2, (short) 16384), text.getBytes());
    }

    private static byte[] frames(String... texts) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (int i = 0; i < texts.length; i++) {
            message(texts[i]).writeMessage(os);
        }
        return os.toByteArray();
    }

    @Test
    public void aMessageIsReadOnlyWhole() throws Exception {
        // a stream that hands over one byte at each read
        InputStream trickle = new FilterInputStream(new ByteArrayInputStream(frames("hello"))) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertEquals(message("hello"), TunnelMessage.readMessage(trickle));

        byte[] frame = frames("hello");
        frame[14] = (byte) 0xff; // the length's first byte: a negative length
        try {
            TunnelMessage.readMessage(new ByteArrayInputStream(frame));
            fail("a negative length was read");
        } catch (IOException expected) {
        }

        frame = frames("hello");
        try {
            // Two bytes short leaves "hel" of the five content bytes, and the failure must be an
            // EOFException, not just any IOException.
            TunnelMessage.readMessage(new ByteArrayInputStream(Arrays.copyOf(frame, frame.length - 2)));
            fail("a message cut short was read");
        } catch (EOFException expected) {
        }
    }

    @Test(timeout = 10000)
    public void aReceiverWaitingForRoomInTheQueueTerminates() throws Exception {
        // With room for one message and two frames to read, the receiver queues "one" and then
        // waits for room for "two".
        TunnelMessageQueue queue = new TunnelMessageQueue(1);
        TunnelMessageReceiver receiver = new TunnelMessageReceiver(new ByteArrayInputStream(frames("one", "two")), queue);
        receiver.start();
        while (!queue.isFull()) {
            Thread.sleep(10);
        }
        // isAlive is checked with no join, so terminate must return only after the thread has
        // ended; the timeout catches a wait that never wakes.
        receiver.terminate();
        assertFalse(receiver.isAlive());
    }

    @Test
    public void aTransmitterStopsAndTellsWhenAWriteFails() throws Exception {
        final Vector told = new Vector();
        ConnectionListenerIF listener = new ConnectionListenerIF() {
            public void connectionActivity() {
            }
            public void connectionTerminated() {
                told.add("terminated");
            }
        };
        // OutputStream's array writes go through write(int), so every write this transmitter makes
        // fails.
        OutputStream broken = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("Broken pipe");
            }
        };
        TunnelMessageQueue queue = new TunnelMessageQueue(4);
        TunnelMessageTransmitter transmitter = new TunnelMessageTransmitter(broken, queue, listener);
        transmitter.start();
        queue.queueMessage(message("one"));
        transmitter.join(5000);
        assertFalse(transmitter.isAlive());
        // The listener must be told exactly once, not once per failed write.
        assertEquals(1, told.size());
    }

    @Test
    public void aWatchDogCanBeTickledAndTerminatedBeforeItRuns() throws Exception {
        WatchDog watchDog = new WatchDog(60);
        watchDog.addWatchDogListener(new WatchDogListenerIF() {
            public void timeOut() {
            }
        });
        watchDog.tickle();
        // Tickled before it starts; terminating it at once must end the thread without waiting out
        // the 60.
        watchDog.start();
        watchDog.terminate();
        assertFalse(watchDog.isAlive());
    }
}
