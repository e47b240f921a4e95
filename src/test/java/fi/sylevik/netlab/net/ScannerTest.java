/*
 * Runs the subnet and connectivity scanners against loopback addresses and checks their listener
 * and callback contracts. Reachable addresses must be reported only before a single done
 * notification, stay inside the scanned range and not repeat, and a scanner count of zero must be
 * refused. The connectivity scanner is stopped from its own finished callback, and the test then
 * waits for its shutdown callback.
 */
package fi.sylevik.netlab.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;
import org.junit.Test;

public class ScannerTest {

    private static Inet4Address v4(String address) throws Exception {
        return (Inet4Address) InetAddress.getByName(address);
    }

    @Test
    public void subnetScannerReportsReachableAddressesThenDoneOnce() throws Exception {
        final List<Inet4Address> found = new CopyOnWriteArrayList<Inet4Address>();
        final AtomicInteger doneCount = new AtomicInteger();
        final CountDownLatch done = new CountDownLatch(1);
        SubnetScanner scanner = new SubnetScanner(v4("127.0.0.1"), (short) 29, 3, 500);
        scanner.setListener(new SubnetScannerListener() {
            public void reachableAddress(SubnetScanner s, Inet4Address address) {
                Assert.assertEquals(0, doneCount.get());
                found.add(address);
            }
            public void doneScanning(SubnetScanner s) {
                doneCount.incrementAndGet();
                done.countDown();
            }
        });
        scanner.startScanning();
        Assert.assertTrue(done.await(30, TimeUnit.SECONDS));
        // The short sleep gives a repeated doneScanning call time to show up before the count of
        // one is checked.
        Thread.sleep(200);
        Assert.assertEquals(1, doneCount.get());
        Assert.assertTrue(found.toString(), found.contains(v4("127.0.0.1")));
        for (Inet4Address address : found) {
            long value = Util.addressToLong(address);
            Assert.assertTrue(address.toString(), value >= 0x7F000000L && value < 0x7F000007L);
        }
        // Any duplicate would make the distinct count smaller than the list size.
        Assert.assertEquals(found.size(), found.stream().distinct().count());
    }

    @Test(expected = Exception.class)
    public void subnetScannerRefusesNoScanners() throws Exception {
        new SubnetScanner(v4("127.0.0.1"), (short) 29, 0, 500);
    }

    @Test
    public void connectivityScannerFindsFinishesAndShutsDown() throws Exception {
        final List<Inet4Address> found = new CopyOnWriteArrayList<Inet4Address>();
        final CountDownLatch finished = new CountDownLatch(1);
        final CountDownLatch shutdown = new CountDownLatch(1);
        final ConnectivityScanner scanner = new ConnectivityScanner(v4("127.0.0.1"), v4("127.0.0.4"), 3, 1000, null);
        scanner.addOnFoundCallback(found::add);
        scanner.addOnFinishedCallback(() -> {
            finished.countDown();
            // stop is called from within the scanner's own finished callback, and the shutdown
            // callback must still follow.
            scanner.stop();
        });
        scanner.addOnShutdownCallback(shutdown::countDown);
        scanner.start();
        Assert.assertTrue(finished.await(30, TimeUnit.SECONDS));
        Assert.assertTrue(shutdown.await(30, TimeUnit.SECONDS));
        Assert.assertEquals(4, found.size());
        for (int i = 1; i <= 4; i++) {
            Assert.assertTrue(found.contains(v4("127.0.0." + i)));
        }
    }
}
