/*
 * Sends two UDP datagrams over loopback to a DatagramSocketThread and checks that listeners
 * receive each payload. This includes a listener registered from inside another listener's
 * callback. Stopping the thread must close its socket and report through the stop callback.
 */
package fi.sylevik.netlab.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class DatagramSocketThreadTest {

    /**
     * Builds a listener that records each payload with a prefix and registers next with the thread
     * on every packet. Errors are recorded as "error ..." so they would show up as unexpected
     * queue entries.
     */
    private static DatagramSocketListener recorder(final BlockingQueue<String> received, final String prefix,
            final DatagramSocketListener next) {
        return new DatagramSocketListener() {
            public void gotPacket(DatagramSocketThread t, DatagramPacket p) {
                // Only the bytes from the packet's offset, for its length, are the payload.
                received.add(prefix + new String(Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength())));
                if (next != null) {
                    t.addListener(next);
                }
            }
            public void error(DatagramSocketThread t, String message) {
                received.add("error " + message);
            }
        };
    }

    @Test
    public void datagramsReachTheListener() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        DatagramSocket socket = new DatagramSocket(0, loopback);
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        DatagramSocketThread thread = new DatagramSocketThread(socket);
        // The first listener adds the second one while the first packet is handed out.
        thread.addListener(recorder(received, "", recorder(received, "also ", null)));
        new Thread(thread).start();

        DatagramSocket sender = new DatagramSocket(0, loopback);
        // The longer first text followed by the shorter "second" shows whether leftover bytes leak
        // into the second payload.
        for (String text : new String[] { "first, longer", "second" }) {
            sender.send(new DatagramPacket(text.getBytes(), text.length(), loopback, socket.getLocalPort()));
        }
        sender.close();
        // The nested listener was registered while the first packet was being delivered. It
        // receives only the second packet, after the first listener's "second".
        Assert.assertEquals("first, longer", received.poll(5, TimeUnit.SECONDS));
        Assert.assertEquals("second", received.poll(5, TimeUnit.SECONDS));
        Assert.assertEquals("also second", received.poll(5, TimeUnit.SECONDS));

        final CountDownLatch shutdown = new CountDownLatch(1);
        thread.stop(t -> shutdown.countDown());
        Assert.assertTrue(shutdown.await(5, TimeUnit.SECONDS));
        Assert.assertTrue(socket.isClosed());
        // No error event or extra delivery may remain after shutdown.
        Assert.assertTrue(received.isEmpty());
    }
}
