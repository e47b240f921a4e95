/*
 * Probes each address of an IPv4 subnet for reachability using several worker threads, and reports
 * hits from one separate caller thread. startScanning starts the caller thread, then splits the
 * subnet among parallel_count ScannerThreads by interleaving, so worker i probes base+i, base+i+n
 * and so on. Each hit goes through foundAddress into the caller's queue, and listener callbacks
 * run on the caller thread rather than on the workers. When the last worker calls threadDone, the
 * caller is marked done, and it reports doneScanning once its queue is empty.
 */
package fi.sylevik.netlab.net;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Attempts to find reachable IP addresses in an IPv4 subnet.
 *
 * @warning
 * IPv4 only.
 *
 * @see SubnetScannerListener
 */
public class SubnetScanner {
    private int parallel_count = 1;
    private int wait_time = 500;
    private short prefix_len = 24;
    
    private ListenerCallerThread listener;
    
    private Inet4Address address;

    /**
     * Workers still scanning. threadDone removes each one, and the list becoming empty is what
     * ends the scan.
     */
    private final Collection<ScannerThread> scanner_threads = new ArrayList<ScannerThread>();
    
    /**
     * Worker count and wait time must be positive or an Exception is thrown. prefixLength and
     * address are stored unchecked and are only used when the workers run.
     */
    public SubnetScanner (final Inet4Address address, final short prefixLength, final int scannerCount, final int waitTime)
            throws Exception {
        if (scannerCount <= 0) {
            throw new Exception("Invalid scannerCount. Must be positive.");
        }
        if (waitTime <= 0) {
            throw new Exception("Invalid waitTime. Must be positive.");
        }
        
        this.parallel_count = scannerCount;
        this.wait_time = waitTime;
        
        this.listener = new ListenerCallerThread(this);
        
        this.prefix_len = prefixLength;
        this.address = address;
        
    }
    
    /**
     * Set a listener. Listener will be notified when a reachable address has been found.
     * 
     * @param listener the interface that holds the callback
     */
    public void setListener (final SubnetScannerListener listener) {
        this.listener.setListener(listener);
    }
    
    public void startScanning () {
        final Thread lt = new Thread(this.listener);
        lt.start();
        
        // Clearing drops any workers left from an earlier call, so only the new set counts toward
        // completion.
        this.scanner_threads.clear();
        
        // Each worker gets offset i and step parallel_count. With 3 workers on a /24, worker 0
        // probes .0, .3, .6 and so on, and worker 1 probes .1, .4 and so on, so each address below
        // the broadcast is probed by exactly one worker.
        for (int i = 0; i < this.parallel_count; i++) {
            final ScannerThread t = new ScannerThread(this.address, this.prefix_len, i, this.parallel_count,
                    this.wait_time, this);
            this.scanner_threads.add(t);
        }

        // threadDone takes this same lock, so no worker can remove itself from the list while this
        // loop is iterating over it.
        synchronized (this.scanner_threads) {
            for (final ScannerThread t : this.scanner_threads) {
                final Thread thr = new Thread(t);
                thr.start();
            }
        }
    }

    private void foundAddress (final Inet4Address address) {
        this.listener.foundAddress(address);
    }

    private void threadDone(final ScannerThread thread) {
        synchronized(this.scanner_threads) {
            this.scanner_threads.remove(thread);
            // Only the last worker to finish sees size zero and marks the caller done.
            if (this.scanner_threads.size() == 0) {
                this.listener.done();
            }
        }
    }


    private static class ScannerThread implements Runnable {
        private Inet4Address base;
        private short prefixLength;

        private int offset;
        private int increment;
        private int timeout;

        private SubnetScanner scanner;

        public ScannerThread (
                final Inet4Address base,
                final short prefixLength,
                final int offset, 
                final int increment,
                final int timeout,
                final SubnetScanner scanner
        ) {
            this.base = base;
            this.prefixLength = prefixLength;

            this.offset = offset;
            this.increment = increment;
            this.timeout = timeout;

            this.scanner = scanner;
        }

        public void run() {
            long addr;
            long max;
            try {
                // The scan range runs from the subnet's base address up to its broadcast address,
                // both converted to long values so they can be stepped arithmetically.
                addr = Util.addressToLong(Util.getSubnetBaseAddress(this.base, this.prefixLength));
                max = Util.addressToLong(Util.getSubnetBroadcastAddress(this.base, this.prefixLength));
            } catch (UnknownHostException e) {
                Util.log_error("Failed to calculate subnet. (" + e.getMessage() + ")", this);
                return;
            }

            addr += this.offset;
            final byte[] candidateB = new byte[4];

            // The strict comparison leaves the broadcast address itself unprobed, while the base
            // address is probed by the worker with offset 0.
            while (addr < max) {
                Util.write4Bytes(candidateB, 0, addr);
                Inet4Address candidate;

                try {
                    candidate = (Inet4Address)InetAddress.getByAddress(candidateB);
                } catch (UnknownHostException e) {
                    // An address that cannot be built is skipped but still advances by the step,
                    // so the worker stays on its own interleaved slots.
                    addr += this.increment;
                    continue;
                }

                try {
                    // isReachable blocks for up to timeout milliseconds, and an IOException during
                    // the probe is treated the same as unreachable.
                    if (candidate.isReachable(this.timeout)) {
                        Util.log_verbose("Found reachable (" + candidate.getHostAddress() + ").", this);
                        this.scanner.foundAddress(candidate);
                    }
                } catch (IOException e) {
                }
                addr += this.increment;
            }

            this.scanner.threadDone(this);
        }
    }
    
    /**
     * When the scanner thread has called the listener of a found host, it notifies and puts a thread
     * that calls the listener. By doing this it ensures that scanner thread can go on scanning and won't
     * be blocked by most likely HMI related code.
     */
    private static class ListenerCallerThread implements Runnable {
        /**
         * Set by done() once every worker has finished. It is read and written only while holding
         * the found_list lock.
         */
        private boolean done;
        
        private SubnetScannerListener listener;
        private boolean stop;
        private List<Inet4Address> found_list = new LinkedList<Inet4Address>();
        
        private SubnetScanner scanner;
        
        public ListenerCallerThread(final SubnetScanner scanner) {
            this.scanner = scanner;
        }

        public void run() {
            while (this.stop == false) {
                final Inet4Address addr;
                
                synchronized (this.found_list) {
                    // With the queue empty, the thread either waits for foundAddress, done or stop
                    // to notify it and then re-checks, or, if scanning is done, reports
                    // doneScanning and exits. As a result, doneScanning comes only after every
                    // queued hit has been delivered.
                    if (this.found_list.size() <= 0) {
                        if (this.done == false)
                            try {
                                this.found_list.wait();
                            } catch (InterruptedException e) {
                            }
                        else {
                            if (this.listener != null) {
                                this.listener.doneScanning(scanner);
                            }
                            return;
                        }
                        continue;
                    }
                    // The address is taken under the lock, but the listener runs after the lock is
                    // released, so workers adding hits are not held up by a slow listener.
                    addr = this.found_list.remove(0);
                }
                
                // Hits dequeued while no listener is set are dropped.
                if(listener != null) {
                    this.listener.reachableAddress(this.scanner, addr);
                }
            }
        }
        
        public void setListener (final SubnetScannerListener listener) {
            this.listener = listener;
        }
        
        public void foundAddress (final Inet4Address address) {
            synchronized (this.found_list) {
                this.found_list.add(address);
                this.found_list.notifyAll();
            }
            
        }
        
        public void stop () {
            this.stop = true;
            synchronized (this.found_list) {
                this.found_list.notifyAll();
            }
        }
        
        public void done () {
            synchronized (this.found_list) {
                this.done = true;
                this.found_list.notifyAll();
            }
        }
    }
    

}
