package fi.sylevik.netlab.net;

import fi.sylevik.netlab.util.DirectoryTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrackerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void topologyTrackerReportsLoopbackAsAdded() throws Exception {
        final BlockingQueue<Object> added = new LinkedBlockingQueue<Object>();
        TopologyTracker tracker = new TopologyTracker(60000);
        tracker.addListener(new TopologyTrackerListener() {
            public void addressAdded(TopologyTracker t, InetAddress addr) { added.add(addr); }
            public void interfaceAdded(TopologyTracker t, NetworkInterface iface) { added.add(iface.getName()); }
            public void interfaceUpdated(TopologyTracker t, NetworkInterface iface) { added.add("updated"); }
            public void addressRemoved(TopologyTracker t, InetAddress addr) { added.add("removed"); }
            public void interfaceRemoved(TopologyTracker t, NetworkInterface iface) { added.add("removed"); }
        });
        tracker.start();
        boolean sawLo = false;
        boolean sawAddress = false;
        Object event;
        while (!(sawLo && sawAddress) && (event = added.poll(10, TimeUnit.SECONDS)) != null) {
            sawLo |= "lo".equals(event);
            sawAddress |= InetAddress.getByName("127.0.0.1").equals(event);
        }
        Assert.assertTrue(sawLo);
        Assert.assertTrue(sawAddress);
        // Events still queued after the loop must not include removals or updates.
        Assert.assertFalse(added.contains("removed") || added.contains("updated"));
        final CountDownLatch shutdown = new CountDownLatch(1);
        tracker.stop(t -> shutdown.countDown());
        Assert.assertTrue(shutdown.await(5, TimeUnit.SECONDS));
    }

    /** Records the addresses added; on its first added interface it runs the given action. */
    private static TopologyTrackerListener onAdded(final BlockingQueue<Object> added, final Runnable firstInterface) {
        return new TopologyTrackerListener() {
            // Lets the action run only once, although interfaceAdded is called for every
            // interface.
            private boolean first = true;
            public void addressAdded(TopologyTracker t, InetAddress addr) { added.add(addr); }
            public void interfaceAdded(TopologyTracker t, NetworkInterface iface) {
                if (first && firstInterface != null) {
                    first = false;
                    firstInterface.run();
                }
            }
            public void interfaceUpdated(TopologyTracker t, NetworkInterface iface) {}
            public void addressRemoved(TopologyTracker t, InetAddress addr) {}
            public void interfaceRemoved(TopologyTracker t, NetworkInterface iface) {}
        };
    }

    @Test
    public void topologyTrackerKeepsGoingPastListenerChangesAndCrashes() throws Exception {
        final BlockingQueue<Object> added = new LinkedBlockingQueue<Object>();
        final TopologyTracker tracker = new TopologyTracker(60000);
        final TopologyTrackerListener late = onAdded(added, null);
        // The first listener records into a throwaway queue and registers late on its first
        // interface. late must then still be told about 127.0.0.1.
        tracker.addListener(onAdded(new LinkedBlockingQueue<Object>(), () -> tracker.addListener(late)));
        tracker.start();
        Object event;
        while ((event = added.poll(10, TimeUnit.SECONDS)) != null && !InetAddress.getByName("127.0.0.1").equals(event)) {
        }
        Assert.assertNotNull("a listener added during a check missed its addresses", event);
        tracker.stop();

        // A listener that throws crashes the check, which is then restarted.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The log stream and level are global, so they are saved here and restored in the finally
        // block.
        PrintStream oldStream = Util.getLogStream();
        int oldLevel = Util.getLogLevel();
        Util.setLogStream(new PrintStream(log, true));
        Util.setLogLevel(2);
        TopologyTracker crashing = new TopologyTracker(60000);
        crashing.addListener(onAdded(added, () -> {
            throw new IllegalStateException("listener broke");
        }));
        try {
            crashing.start();
            // Polls the captured log up to 100 times at 50 ms, about five seconds in all, because
            // the crash happens on the tracker's own thread.
            for (int i = 0; i < 100 && !log.toString().contains("crashed (listener broke). Restarting"); i++) {
                Thread.sleep(50);
            }
            Assert.assertTrue(log.toString(), log.toString().contains("crashed (listener broke). Restarting"));
        } finally {
            crashing.stop();
            Util.setLogStream(oldStream);
            Util.setLogLevel(oldLevel);
        }
    }

    @Test
    public void directoryTrackerReportsNewAndRemovedEntries() throws Exception {
        File old = folder.newFile("old");
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        DirectoryTracker tracker = new DirectoryTracker(folder.getRoot(), 50);
        tracker.addNewEntryCallback((t, entry) -> events.add("new " + entry.getName()));
        tracker.addRemovedEntryCallback((t, entry) -> events.add("removed " + entry.getName()));
        tracker.start(true, true);
        // After 150 ms of tracking, the file old, which existed before start, must not have been
        // reported as new.
        Thread.sleep(150);
        Assert.assertTrue(events.toString(), events.isEmpty());
        folder.newFile("fresh");
        Assert.assertEquals("new fresh", events.poll(5, TimeUnit.SECONDS));
        Assert.assertTrue(old.delete());
        // Deleting old must be reported as removed, by its name.
        Assert.assertEquals("removed old", events.poll(5, TimeUnit.SECONDS));
        tracker.stop();
    }
}
