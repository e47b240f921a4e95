package fi.sylevik.netlab.net;

import fi.sylevik.netlab.util.DirectoryTracker;

import java.io.File;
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
        Assert.assertFalse(added.contains("removed") || added.contains("updated"));
        final CountDownLatch shutdown = new CountDownLatch(1);
        tracker.stop(t -> shutdown.countDown());
        Assert.assertTrue(shutdown.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void directoryTrackerReportsNewAndRemovedEntries() throws Exception {
        File old = folder.newFile("old");
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        DirectoryTracker tracker = new DirectoryTracker(folder.getRoot(), 50);
        tracker.addNewEntryCallback((t, entry) -> events.add("new " + entry.getName()));
        tracker.addRemovedEntryCallback((t, entry) -> events.add("removed " + entry.getName()));
        tracker.start(true, true);
        Thread.sleep(150);
        Assert.assertTrue(events.toString(), events.isEmpty());
        folder.newFile("fresh");
        Assert.assertEquals("new fresh", events.poll(5, TimeUnit.SECONDS));
        Assert.assertTrue(old.delete());
        Assert.assertEquals("removed old", events.poll(5, TimeUnit.SECONDS));
        tracker.stop();
    }
}
