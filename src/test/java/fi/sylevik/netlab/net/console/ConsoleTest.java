package fi.sylevik.netlab.net.console;

import fi.sylevik.netlab.net.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class ConsoleTest {

    @Test
    public void clientCommandsReachTheirHandlers() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int port = Util.findUnusedEphemeralPort(loopback);
        Console console = new Console(port, loopback);
        console.setCommand("test", 1, 1, (command, arguments, client) -> "Test (" + arguments[0] + ").");
        console.setUnknownCommandHandler((command, arguments, client) -> "Unknown " + command);
        console.setMalformedCommandHandler((command, arguments, client) -> "Malformed " + command);
        console.setExitCommand("quit");
        CountDownLatch shutdown = new CountDownLatch(1);
        console.addShutdownCallback(c -> shutdown.countDown());
        console.start();

        Socket socket = null;
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket(loopback, port);
            } catch (ConnectException e) {
                Assert.assertTrue("console did not listen", i < 50);
                Thread.sleep(100);
            }
        }
        OutputStream out = socket.getOutputStream();
        out.write("test hello\nfoo bar\ntest a b\ntest\nquit\n".getBytes("UTF-8"));
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        Assert.assertEquals("> Test (hello).", in.readLine());
        Assert.assertEquals("> Unknown foo", in.readLine());
        Assert.assertEquals("> Malformed test", in.readLine());
        Assert.assertEquals("> Malformed test", in.readLine());
        Assert.assertEquals("> ", in.readLine());
        Assert.assertNull("quit did not close the connection", in.readLine());
        socket.close();

        console.stop();
        Assert.assertTrue(shutdown.await(5, TimeUnit.SECONDS));
    }
}
