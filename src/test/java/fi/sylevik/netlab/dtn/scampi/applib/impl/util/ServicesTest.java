/*
 * Drives the single-thread executor, the blocking service built on it, thread-based services and a
 * composite of services through their lifecycles, recording every task and callback as a string in
 * one shared queue. The helpers build tasks and callbacks that push strings into that queue, and
 * expect and pollFor read them back with a five-second timeout per event. A missing or
 * out-of-order event therefore fails the test instead of hanging it. The last test checks that the
 * stream helpers throw EOFException when the input ends before the requested length.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.util;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServicesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled from service threads and read by the test thread, so it is always read with a timed
     * blocking poll rather than a plain get.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

    /**
     * A task records its name when run. If the name starts with "fail", it throws
     * IllegalStateException carrying the name instead, so error callbacks can be matched by
     * message: "fail one" becomes "error fail one".
     */
    private BlockingSingleThreadExecutor.Task task(final String name) {
        return () -> {
            if (name.startsWith("fail")) {
                throw new IllegalStateException(name);
            }
            events.add(name);
        };
    }

    /**
     * Prefixes each lifecycle event with the given name, so events from several services sharing
     * one queue can be told apart.
     */
    private void watch(Service service, String name) {
        service.addOnStartedCallback(() -> events.add(name + " started"));
        service.addOnStoppedCallback(() -> events.add(name + " stopped"));
        service.addOnErrorCallback(cause -> events.add(name + " error " + cause.getMessage()));
    }

    /**
     * Each expected string must be the next event, in order. poll gives null after five seconds,
     * and that null then fails the equality check.
     */
    private void expect(String... expected) throws Exception {
        for (String event : expected) {
            Assert.assertEquals(event, events.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void executorRunsTasksPastAFailingOneAndStops() throws Exception {
        // A queue size of 1 lets the first task wait before start, while the second enqueue throws
        // QueueFullException.
        BlockingSingleThreadExecutor<BlockingSingleThreadExecutor.Task> executor =
                new BlockingSingleThreadExecutor<BlockingSingleThreadExecutor.Task>(1);
        executor.addOnErrorCallback((task, cause) -> events.add("error " + cause.getMessage()));
        executor.addOnStoppedCallback(() -> events.add("stopped"));
        // Stopping an executor that was never started is expected to throw IllegalStateException.
        try {
            executor.stop();
            Assert.fail("stopped before start");
        } catch (IllegalStateException expected) {
        }
        executor.enqueue(task("fail one"));
        try {
            executor.enqueue(task("two"));
            Assert.fail("queued past the queue size");
        } catch (BlockingSingleThreadExecutor.QueueFullException expected) {
        }
        executor.start();
        // Once the executor runs, the blocking enqueue waits for room instead of throwing. The
        // failing task ahead of it must not keep "three" from running.
        executor.enqueuBlocking(task("three"));
        expect("error fail one", "three");
        executor.stop();
        expect("stopped");
    }

    @Test
    public void blockingServiceReportsItsLifecycle() throws Exception {
        BlockingSingleThreadService<BlockingSingleThreadExecutor.Task> service =
                new BlockingSingleThreadService<BlockingSingleThreadExecutor.Task>(5);
        watch(service, "service");
        service.start();
        Assert.assertTrue(service.isRunning());
        service.addTask(task("first"));
        // The failing task is only reported through the error callback, and "after" still runs, so
        // one failed task does not end the service.
        service.addTaskBlocking(task("fail write"));
        service.addTaskBlocking(task("after"));
        expect("service started", "first", "service error fail write", "after");
        service.stop();
        expect("service stopped");
        Assert.assertFalse(service.isRunning());
        // A stopped service is expected to refuse a second start.
        try {
            service.start();
            Assert.fail("restarted");
        } catch (IllegalStateException expected) {
        }
    }

    /** Runs until stopped, or fails at once when named "fail...". */
    private class Worker extends ThreadService {
        /**
         * Released by shutdown(), so runLoop, blocked on await, returns and the thread can end.
         */
        private final CountDownLatch shutdown = new CountDownLatch(1);
        private final String name;

        Worker(String name) {
            this.name = name;
            watch(this, name);
        }

        /**
         * Throwing here is expected to produce started, then error, then stopped, as the "failing"
         * case checks.
         */
        @Override
        protected void runLoop() throws Exception {
            if (name.startsWith("fail")) {
                throw new IllegalStateException(name + " broke");
            }
            shutdown.await();
        }

        @Override
        protected void shutdown() {
            shutdown.countDown();
        }
    }

    @Test
    public void threadServiceStartsStopsAndFails() throws Exception {
        Worker worker = new Worker("worker");
        worker.start();
        expect("worker started");
        worker.stop();
        expect("worker stopped");

        new Worker("failing").start();
        expect("failing started", "failing error failing broke", "failing stopped");

        // Holding the worker's lock keeps its thread from running until stop() has returned.
        Worker early = new Worker("early");
        synchronized (early) {
            early.start();
            early.stop();
        }
        // The next event must be "early stopped", so no "early started" may come before it; the
        // stop took effect before the thread ran.
        expect("early stopped");
    }

    @Test
    public void compositeStartsAndStopsItsServicesAsOne() throws Exception {
        Worker worker = new Worker("worker");
        BlockingSingleThreadService<BlockingSingleThreadExecutor.Task> queue =
                new BlockingSingleThreadService<BlockingSingleThreadExecutor.Task>(5);
        // The HashSet gives no order. Only the worker is watched, so its started event is the only
        // child event checked before the composite's.
        CompositeService composite = new CompositeService(new HashSet<Service>(Arrays.<Service>asList(worker, queue)));
        watch(composite, "composite");
        composite.start();
        expect("worker started", "composite started");
        Assert.assertTrue(composite.isRunning());

        // A failing task in one child is expected to surface as the composite's error, then stop
        // the composite and both children. pollFor skips any child events that come first.
        queue.addTask(task("fail write"));
        Assert.assertEquals("composite error fail write", pollFor("composite error"));
        Assert.assertEquals("composite stopped", pollFor("composite stopped"));
        Assert.assertFalse(worker.isRunning() || queue.isRunning());
    }

    @Test
    public void compositeStopsAChildThatIsStillStarting() throws Exception {
        BlockingSingleThreadService<BlockingSingleThreadExecutor.Task> queue =
                new BlockingSingleThreadService<BlockingSingleThreadExecutor.Task>(5);
        Worker late = new Worker("late");
        // The LinkedHashSet keeps the queue first, so its started callback stops the composite
        // before the worker is started.
        CompositeService composite = new CompositeService(new LinkedHashSet<Service>(Arrays.<Service>asList(queue, late)));
        watch(composite, "composite");
        // The composite is stopped once the queue has started, before the worker is started.
        queue.addOnStartedCallback(composite::stop);
        composite.start();
        Assert.assertEquals("late stopped", pollFor("late stopped"));
        Assert.assertEquals("composite stopped", pollFor("composite"));
    }

    /**
     * Discards events until one starts with the prefix. Returns null after five seconds with no
     * event, which the callers' assertEquals then reports.
     */
    private Object pollFor(String prefix) throws Exception {
        Object event;
        while ((event = events.poll(5, TimeUnit.SECONDS)) != null && !event.toString().startsWith(prefix)) {
        }
        return event;
    }

    @Test
    public void streamsThatEndEarlyThrow() throws Exception {
        File file = folder.newFile();
        // 20000 zero bytes are copied whole, so the file length must equal the requested count.
        Utils.streamToFile(new ByteArrayInputStream(new byte[20000]), file, 20000);
        Assert.assertEquals(20000, file.length());
        try {
            // Only 10 bytes are available for a request of 20, so EOFException is expected.
            Utils.streamToFile(new ByteArrayInputStream(new byte[10]), file, 20);
            Assert.fail("short stream accepted");
        } catch (EOFException expected) {
        }
        // Reading 2 of 3 bytes gives just the first two, while asking for 4 of 3 throws.
        Assert.assertArrayEquals(new byte[] { 1, 2 }, Utils.streamToBuffer(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), 2));
        try {
            Utils.streamToBuffer(new ByteArrayInputStream(new byte[3]), 4);
            Assert.fail("short stream accepted");
        } catch (EOFException expected) {
        }
    }
}
