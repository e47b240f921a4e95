/*
 * Drives a Console over real loopback TCP connections: handlers are registered first, start opens
 * the port, and each test writes command lines and reads the replies as lines. Every reply line
 * begins with "> ". When the console closes a connection, the last "> " has no line end, and
 * readLine returns it before reporting the end of the stream. Shutdown is observed through
 * callbacks, which the tests wait for on a latch.
 */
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

    /**
     * Retries for about five seconds (50 tries, 100 ms apart), because start may return before the
     * console listens; the 5-second read timeout keeps a missing reply from hanging the test.
     */
    private static Socket connect(InetAddress address, int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket(address, port);
                socket.setSoTimeout(5000);
                return socket;
            } catch (ConnectException e) {
                Assert.assertTrue("console did not listen", i < 50);
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void consoleStopsBeforeStartAndStartsAgainAfterStop() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // The port is found free on loopback, and the console binds it again on each run of the
        // loop below.
        int port = Util.findUnusedEphemeralPort(loopback);
        Console console = new Console(port, loopback);
        console.setCommand("ping", 0, 0, (command, arguments, client) -> "pong");
        // Stopping a console that has never started must neither throw nor block.
        console.stop();
        for (int run = 0; run < 2; run++) {
            CountDownLatch shutdown = new CountDownLatch(1);
            console.start();
            Socket socket = connect(loopback, port);
            socket.getOutputStream().write("ping\n".getBytes("UTF-8"));
            Assert.assertEquals("> pong", new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine());
            socket.close();
            // Stop with a callback; the second run of the loop then shows that the same Console
            // starts again after a stop.
            console.stop(c -> shutdown.countDown());
            Assert.assertTrue(shutdown.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void clientCommandsReachTheirHandlers() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int port = Util.findUnusedEphemeralPort(loopback);
        Console console = new Console(port, loopback);
        // With 1 and 1 here, "test hello" reaches this handler, while "test a b" and a bare "test"
        // go to the malformed handler.
        console.setCommand("test", 1, 1, (command, arguments, client) -> "Test (" + arguments[0] + ").");
        console.setUnknownCommandHandler((command, arguments, client) -> "Unknown " + command);
        console.setMalformedCommandHandler((command, arguments, client) -> "Malformed " + command);
        console.setExitCommand("quit");
        CountDownLatch shutdown = new CountDownLatch(1);
        console.addShutdownCallback(c -> shutdown.countDown());
        console.start();

        Socket socket = connect(loopback, port);
        OutputStream out = socket.getOutputStream();
        // All five commands go out in one write, and the replies come back in order, one line
        // each.
        out.write("test hello\nfoo bar\ntest a b\ntest\nquit\n".getBytes("UTF-8"));
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        Assert.assertEquals("> Test (hello).", in.readLine());
        Assert.assertEquals("> Unknown foo", in.readLine());
        Assert.assertEquals("> Malformed test", in.readLine());
        Assert.assertEquals("> Malformed test", in.readLine());
        // quit gives no reply of its own: only the "> " written ahead of it arrives, and then the
        // console closes the stream.
        Assert.assertEquals("> ", in.readLine());
        Assert.assertNull("quit did not close the connection", in.readLine());
        socket.close();

        // A client that closes its side has the console close the connection as well.
        Socket leaving = connect(loopback, port);
        // Closing only the output half leaves the socket readable, so the console's own close
        // shows up as end of stream.
        leaving.shutdownOutput();
        in = new BufferedReader(new InputStreamReader(leaving.getInputStream(), "UTF-8"));
        Assert.assertEquals("> ", in.readLine());
        Assert.assertNull(in.readLine());
        leaving.close();

        // This stop fires the callback added with addShutdownCallback.
        console.stop();
        Assert.assertTrue(shutdown.await(5, TimeUnit.SECONDS));
    }
}
