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

    @Test
    public void datagramsReachTheListener() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        DatagramSocket socket = new DatagramSocket(0, loopback);
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        DatagramSocketThread thread = new DatagramSocketThread(socket);
        thread.addListener(new DatagramSocketListener() {
            public void gotPacket(DatagramSocketThread t, DatagramPacket p) {
                received.add(new String(Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength())));
            }
            public void error(DatagramSocketThread t, String message) {
                received.add("error " + message);
            }
        });
        new Thread(thread).start();

        DatagramSocket sender = new DatagramSocket(0, loopback);
        for (String text : new String[] { "first, longer", "second" }) {
            sender.send(new DatagramPacket(text.getBytes(), text.length(), loopback, socket.getLocalPort()));
        }
        sender.close();
        Assert.assertEquals("first, longer", received.poll(5, TimeUnit.SECONDS));
        Assert.assertEquals("second", received.poll(5, TimeUnit.SECONDS));

        final CountDownLatch shutdown = new CountDownLatch(1);
        thread.stop(t -> shutdown.countDown());
        Assert.assertTrue(shutdown.await(5, TimeUnit.SECONDS));
        Assert.assertTrue(socket.isClosed());
        Assert.assertTrue(received.isEmpty());
    }
}
