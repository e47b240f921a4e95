package fi.sylevik.netlab.net;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Polls local interfaces and addresses on one background thread, compares them with the previous
 * poll and reports the differences to listeners. The first poll reports everything as added, since
 * the snapshots start empty.
 */
public class TopologyTracker {
    
    /** List of interfaces found just before task was executed. */
    private List<NetworkInterface> interfaces = new LinkedList<NetworkInterface>();
    
    /** List of addresses found just before task was executed. */
    private List<InetAddress> addresses = new LinkedList<InetAddress>();

    /** List of topology change event listeners. */
    private List<TopologyTrackerListener> listeners = new CopyOnWriteArrayList<TopologyTrackerListener>();

    private ScheduledFuture<?> topology_check_task;
	private ScheduledExecutorService executor;
    /**
     * Milliseconds between the end of one check and the start of the next.
     */
    private long period = 5000; /* Run every 5 seconds. */

    private final Set<ShutdownCallback> shutdownCallbacks = new LinkedHashSet<ShutdownCallback>();

    public TopologyTracker() {
        // Single daemon thread, so the tracker never keeps the JVM alive.
        this.executor = new TopologyExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                final Thread thread = Executors.defaultThreadFactory().newThread(runnable);
                thread.setName("TopologyTracker");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    private class TopologyExecutor extends ScheduledThreadPoolExecutor {

        public TopologyExecutor(int poolSize) { super(poolSize); }

        public TopologyExecutor(int poolSize, ThreadFactory threadFactory) {
            super(poolSize, threadFactory);
        }

        public TopologyExecutor(int poolSize, RejectedExecutionHandler rejectedExecutionHandler) {
            super(poolSize, rejectedExecutionHandler);
        }

        public TopologyExecutor(int poolSize, ThreadFactory threadFactory, RejectedExecutionHandler rejectedExecutionHandler) {
            super(poolSize, threadFactory, rejectedExecutionHandler);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone()) {
                // A scheduled check keeps its exception in its future, so it is taken from there.
                try {
                    ((Future<?>) r).get();
                } catch (ExecutionException e) {
                    t = e.getCause();
                } catch (CancellationException | InterruptedException e) {
                    // Cancelled by startTracking() or stop(), which is no crash.
                }
            }
            if (t != null) {
                checkTaskCrashed(t);
            }
        }

        @Override
        protected void terminated() {
            // Runs once the executor has fully terminated after stop(). Shutdown callbacks run on
            // the executor's own thread.
            super.terminated();
            invokeShutdownCallbacks();
        }
    }

    /**
     * Restarts after one full period rather than immediately.
     */
    private void checkTaskCrashed (final Throwable t) {
        Util.log_verbose("Topology tracker task crashed (" + t.getMessage() + "). Restarting the task.", this);
        if (Util.getLogLevel() >= 3) {
            PrintStream logStream = Util.getLogStream();
            if(logStream != null) {
                t.printStackTrace(logStream);
            }
        }
        startTracking(period);
    }

    /**
     * The previous task is cancelled first so at most one check is scheduled, and cancel(true)
     * interrupts a check that is running. The first run comes after delay; later runs start period
     * after the previous one ends.
     */
    private void startTracking (final long delay) {
        if (this.topology_check_task != null) {
            this.topology_check_task.cancel(true);
            this.topology_check_task = null;
        }

        Runnable task = new TopologyCheckTask();
        this.topology_check_task = this.executor.scheduleWithFixedDelay(task, delay, this.period, TimeUnit.MILLISECONDS);
    }

    /**
     * interval must be positive; see setPollInterval.
     */
    public TopologyTracker (final long interval) {
        this();
        this.setPollInterval(interval);
    }
    
    /** 
     * Start network topology tracking immediately.
     */
    public void start () {
        // With a delay of 0 the first check runs at once. Calling this again restarts the
        // schedule.
        startTracking(0);
    }
    
    /** 
     * Stop the topology tracker thread.
     */
    public void stop () {
        // shutdownNow() interrupts a running check and stops further ones. The executor then
        // rejects new tasks, so the tracker cannot be started again after stop().
        this.executor.shutdownNow();
    }
    
    /**
     * Stop the topology tracker thread and execute a callback after the thread has terminated.
     */
    public void stop (final ShutdownCallback callback) {
        // Registered before stopping so the callback is in place when terminated() runs.
        this.addShutdownCallback(callback);
        this.stop();
    }
    
    /**
     * <p>Define the run interval for the topology tracker task.</p>
     * 
     * @param interval Run interval in milliseconds.
     */
    public void setPollInterval (final long interval) {
        // scheduleWithFixedDelay also rejects a non-positive delay, so zero is refused here.
        if (interval <= 0) {
            throw new IllegalArgumentException ("Interval must be positive. Found '" + interval + "'.");
        }

        this.period = interval;

        // A running tracker is rescheduled at once, with the first check after one new period.
        // Before start() only the stored value changes.
        if (this.topology_check_task != null) {
            startTracking(period);
        }
    }
    
    /**
     * <p>Adds a listener for network topology events.</p>
     * 
     * @param listener Listener to add.
     */
    public void addListener (final TopologyTrackerListener listener) {
        // Each listener is kept at most once; adding it again changes nothing.
        if (this.listeners.contains (listener) == false) {
            this.listeners.add(listener);
        }
    }
    
    /**
     * <p>Removes an event listener.</p>
     * 
     * @param listener Listener to remove.
     * @see #addListener(TopologyTrackerListener)
     */
    public void removeListener (final TopologyTrackerListener listener) {
        this.listeners.remove(listener);
    }
    
    /**
     * <p>Removes all registered listeners.</p>
     */
    public void removeAllListeners () {
        this.listeners.clear();
    }
    
    /**
     * <p>Invokes all listeners' <code>interfaceAdded()</code> hooks.</p>
     * 
     * @param nif Added interface.
     */
    private void listeners_interfaceAdded (final NetworkInterface nif) {
        for (final TopologyTrackerListener l : this.listeners) {
            l.interfaceAdded(this, nif);
        }
    }
    
    /**
     * <p>Invokes all listeners' <code>interfaceRemoved()</code> hooks.</p>
     * 
     * @param nif Removed interface.
     */
    private void listeners_interfaceRemoved (final NetworkInterface nif) {
        for (final TopologyTrackerListener l : this.listeners) {
            l.interfaceRemoved(this, nif);
        }
    }
    
    /**
     * <p>Invokes all listeners' <code>interfaceUpdated()</code> hooks.</p>
     * 
     * @param nif Updated interface.
     */
    private void listeners_interfaceUpdated (final NetworkInterface nif) {
        for (final TopologyTrackerListener l : this.listeners) {
            l.interfaceUpdated(this, nif);
        }
    }
    
    /**
     * <p>Invokes all listeners' <code>addressAdded()</code> hooks.</p>
     * 
     * @param address Added address.
     */
    private void listeners_addressAdded (final InetAddress address) {
        for (final TopologyTrackerListener l : this.listeners) {
            l.addressAdded(this, address);
        }
    }
    
    /**
     * <p>Invokes all listeners' <code>addressRemoved()</code> hooks.</p>
     * 
     * @param address Removed address.
     */
    private void listeners_addressRemoved (final InetAddress address) {
        for (final TopologyTrackerListener l : this.listeners) {
            l.addressRemoved(this, address);
        }
    }

    /**
     * <p>Adds a shutdown callback.</p>
     *
     * <p>The specified shutdown callback is invoked when the tracker's executor has terminated.</p>
     *
     * @param callback Shutdown callback to be executed at the end of it's life cycle.
     */
    public void addShutdownCallback(final ShutdownCallback callback) {
        // The linked set ignores duplicates and invokes callbacks in insertion order.
        synchronized (this.shutdownCallbacks) {
            this.shutdownCallbacks.add(callback);
        }
    }

    /**
     * <p>Removes a shutdown callback.</p>
     *
     * @param callback Shutdown callback to remove.
     */
    public void removeShutdownCallback (final ShutdownCallback callback) {
        synchronized (this.shutdownCallbacks) {
            this.shutdownCallbacks.remove(callback);
        }
    }

    /**
     * <p>Executes the tracker shutdown callbacks.</p>
     *
     * @see #addShutdownCallback(ShutdownCallback)
     */
    private void invokeShutdownCallbacks () {
        // Runs under the set's lock. A callback must not add or remove shutdown callbacks while
        // the set is iterated.
        synchronized (this.shutdownCallbacks) {
            for (final ShutdownCallback cb : this.shutdownCallbacks) {
                cb.didShutdown(this);
            }
        }
    }

    /**
     * <p>Used to execute a callback after the tracker has shut down.</p>
     */
    public interface ShutdownCallback {
        public void didShutdown (TopologyTracker tracker);
    }


    private class TopologyCheckTask implements Runnable {

        /**
         * Each run compares the current interfaces and addresses with the previous poll. Both
         * snapshots are replaced before any listener is called, so a listener that throws does not
         * cause the same changes to be reported again. Events go out in this order: interfaces
         * added, removed and updated, then addresses added and removed.
         */
        @Override
        public void run() {
            /* Try to collect a list of local interfaces and addresses. */
            Enumeration<NetworkInterface> curIfs;
            try {
                curIfs = NetworkInterface.getNetworkInterfaces();
            } catch (SocketException e) {
                Util.log_verbose("getNetworkInterfaces() failed (" + e.getMessage() + ")", this);
                // The snapshots are left as they were, so the next successful run compares against
                // the last good poll.
                return;
            }

            /* Lists where found items are stored. */
            List<NetworkInterface> allIfs = new LinkedList<NetworkInterface> ();
            List<NetworkInterface> newIfs = new LinkedList<NetworkInterface> ();
            List<NetworkInterface> expiredIfs = new LinkedList<NetworkInterface>();
            List<NetworkInterface> updatedIfs = new LinkedList<NetworkInterface>();

            /* Go through the list of interfaces. Check if each item has already been found. */
            for (NetworkInterface nif : Collections.list(curIfs)) {
                allIfs.add(nif);
                boolean found = false;
                /* Loop through interfaces. */
                for (NetworkInterface n : interfaces) {
                    // Interfaces are matched by name. NetworkInterface.equals compares more than
                    // the name, so an interface whose details changed under the same name is
                    // reported as updated, not as removed and added.
                    if (n.getName().equals(nif.getName())) {
                        if (n.equals(nif) == false) { /* This interface has been updated. */
                            updatedIfs.add(nif);
                        }
                        found = true;
                        break;
                    }
                }
                if (found == false) { /* This is a new interface. */
                    newIfs.add(nif);
                }
            }
            /* Loop through the interfaces that were found just before. Check if they exist also now. */
            for (NetworkInterface nif : interfaces) {
                boolean found = false;
                /* Loop through found interfaces. */
                for (NetworkInterface nif_a : allIfs) {
                    if (nif_a.getName().equals(nif.getName())) {
                        found = true; /* This interface exists also now. */
                    }
                }
                /* This is an expired (removed) interface. */
                if (found == false) {
                    expiredIfs.add(nif);
                }
            }
            /* Replace the old list of found interfaces with the one we just scraped together. */
            interfaces = allIfs;

            /* Go through every address on every interface. */
            List<InetAddress> allAddrs = new LinkedList<InetAddress>();
            List<InetAddress> newAddrs = new LinkedList<InetAddress>();
            List<InetAddress> expiredAddrs = new LinkedList<InetAddress>();
            for (NetworkInterface nif : allIfs) {
                Enumeration<InetAddress> addrEnum = nif.getInetAddresses();
                for (InetAddress addr : Collections.list(addrEnum)) {
                    allAddrs.add(addr);
                    // Addresses are compared across all interfaces together, so an address that
                    // moves from one interface to another is reported neither as added nor as
                    // removed.
                    if (addresses.contains(addr) == false) { /* This is a new address. */
                        newAddrs.add(addr);
                    }
                }
            }
            /* Loop through the addresses that were found just before. */
            for (InetAddress addr : addresses) {
                if (allAddrs.contains(addr) == false) { /* Address not found on this update - removed. */
                    expiredAddrs.add(addr);
                }
            }
            /* Assign the new address list. */
            addresses = allAddrs;

            /* Call listeners. */
            for (NetworkInterface nif : newIfs) {
                listeners_interfaceAdded(nif);
            }
            for (NetworkInterface nif : expiredIfs) {
                listeners_interfaceRemoved(nif);
            }
            for (NetworkInterface nif : updatedIfs) {
                listeners_interfaceUpdated(nif);
            }
            for (InetAddress addr : newAddrs) {
                listeners_addressAdded(addr);
            }
            for (InetAddress addr : expiredAddrs) {
                listeners_addressRemoved(addr);
            }
        }
    }
}
