/*
 * Exercises the socket helpers against a loopback server socket on a free port. It covers opening
 * streams or a bound socket asynchronously, refused connections, a server socket thread that hands
 * accepted connections to listeners, and the task executor's stop behavior. The async helpers get
 * the run function, which queues each connect task on a two-thread TaskExecutor. They report
 * success or failure into one shared results queue, which the tests poll with a timeout. The
 * executor and server socket are set up fresh for each test and torn down after it.
 */
package fi.sylevik.netlab.net;

import fi.sylevik.netlab.util.Pair;
import fi.sylevik.netlab.util.TaskExecutor;
import fi.sylevik.netlab.util.func.Func;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SocketsTest {

    private final TaskExecutor executor = new TaskExecutor(2);
    /**
     * Adapts the executor to the two-argument function the helpers take. The Boolean is ignored,
     * and every task is simply queued.
     */
    private final Func.f2v<TaskExecutor.Task, Boolean> run = (task, wait) -> executor.addTask(task);
    /**
     * Both then and or add here, so a test gets either the result or the exception and tells them
     * apart by type.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
    private InetAddress loopback;
    private ServerSocket server;

    @Before
    public void setUp() throws Exception {
        loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 picks a free port. The backlog of 5 holds connections until accept is called.
        server = new ServerSocket(0, 5, loopback);
        executor.start();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        executor.stop();
    }

    @Test
    public void openStreamsConnectsBothWays() throws Exception {
        Sockets.openStreams("127.0.0.1", server.getLocalPort(), null, run).then(results::add).or(results::add);
        // The helper's task may connect before or after accept is reached; the backlog holds the
        // connection either way.
        Socket accepted = server.accept();
        @SuppressWarnings("unchecked")
        Pair<InputStream, OutputStream> streams = (Pair<InputStream, OutputStream>) results.poll(10, TimeUnit.SECONDS);
        // Writing one byte each way proves the streams belong to the connection the server
        // accepted.
        streams.second.write(7);
        streams.second.flush();
        Assert.assertEquals(7, accepted.getInputStream().read());
        accepted.getOutputStream().write(9);
        Assert.assertEquals(9, streams.first.read());
        accepted.close();
    }

    @Test
    public void openSocketBindsToTheGivenAddress() throws Exception {
        Sockets.openSocket("127.0.0.1", server.getLocalPort(), loopback, run).then(results::add).or(results::add);
        Socket accepted = server.accept();
        Socket socket = (Socket) results.poll(10, TimeUnit.SECONDS);
        Assert.assertEquals(loopback, socket.getLocalAddress());
        // The server-side peer port equals the client's local port only when this socket is the
        // accepted connection.
        Assert.assertEquals(socket.getLocalPort(), accepted.getPort());
        socket.close();
        accepted.close();
    }

    @Test
    public void refusedPortRejects() throws Exception {
        int port = server.getLocalPort();
        // With the server closed, nothing listens on the port. Both the unbound attempt and the
        // loopback-bound attempt are expected to end in ConnectException.
        server.close();
        for (InetAddress bind : new InetAddress[] { null, loopback }) {
            Sockets.openStreams("127.0.0.1", port, bind, run).then(results::add).or(results::add);
            Assert.assertTrue(results.poll(10, TimeUnit.SECONDS) instanceof ConnectException);
        }
    }

    /**
     * Records the listener's name for each accepted socket and each error reason in the results
     * queue. On every connection it also adds next to the thread.
     */
    private ServerSocketListener recorder(final String name, final ServerSocketThread thread, final ServerSocketListener next) {
        return new ServerSocketListener() {
            public void newSocket(Socket socket) {
                results.add(name);
                if (next != null) {
                    thread.addListener(next);
                }
            }
            public void error(String reason, boolean fatal) {
                results.add(reason);
            }
        };
    }

    @Test
    public void serverSocketThreadHandsConnectionsToListenersAddedMeanwhile() throws Exception {
        int port = server.getLocalPort();
        // The port is freed so that the ServerSocketThread can bind it itself on the loopback
        // address.
        server.close();
        ServerSocketThread thread = new ServerSocketThread(port, loopback);
        // The first listener adds the second one while the first connection is handed out.
        thread.addListener(recorder("first", thread, recorder("second", thread, null)));
        CountDownLatch started = new CountDownLatch(1);
        thread.addStartedCallback(started::countDown);
        new Thread(thread).start();
        // Waiting for the started callback keeps the first connect from racing the thread's bind.
        Assert.assertTrue(started.await(5, TimeUnit.SECONDS));
        new Socket(loopback, port).close();
        Assert.assertEquals("first", results.poll(5, TimeUnit.SECONDS));
        new Socket(loopback, port).close();
        // The first connection reached only "first". The second reaches "first" and then the
        // listener it added.
        Assert.assertEquals("first", results.poll(5, TimeUnit.SECONDS));
        Assert.assertEquals("second", results.poll(5, TimeUnit.SECONDS));
        CountDownLatch shutdown = new CountDownLatch(1);
        thread.stop(t -> shutdown.countDown());
        Assert.assertTrue(shutdown.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void taskExecutorRunsTasksAndStopDropsPendingOnes() throws Exception {
        TaskExecutor single = new TaskExecutor(1);
        final CountDownLatch ran = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // A one-element array so the lambda can set it.
        final boolean[] pendingRan = { false };
        single.start();
        single.addTask(task(ran::countDown, null));
        Assert.assertTrue(ran.await(5, TimeUnit.SECONDS));
        // This task blocks until released, and its stop hook releases it, so stopping the executor
        // can end it. The next task stays queued behind it on the single thread.
        single.addTask(task(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
            }
        }, release::countDown));
        single.addTask(task(() -> pendingRan[0] = true, null));
        // Gives the blocking task time to start running before stop is called.
        Thread.sleep(100);
        final CountDownLatch shutdown = new CountDownLatch(1);
        single.stop(e -> shutdown.countDown());
        Assert.assertTrue(shutdown.await(5, TimeUnit.SECONDS));
        // The queued task must have been dropped during shutdown rather than run.
        Assert.assertFalse(pendingRan[0]);
    }

    /**
     * Wraps two runnables as a Task. A null stop hook makes stop do nothing.
     */
    private static TaskExecutor.Task task(final Runnable execute, final Runnable stop) {
        return new TaskExecutor.Task() {
            public void execute() {
                execute.run();
            }
            public void stop() {
                if (stop != null) {
                    stop.run();
                }
            }
        };
    }
}
