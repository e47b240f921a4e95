package fi.sylevik.netlab.net;

import fi.sylevik.netlab.util.func.Func;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * <p>Accepts incoming connections on a server socket and passes them to the registered listeners.</p>
 * 
 * @see ServerSocketListener
 */
public class ServerSocketThread implements Runnable {
	/**
	 * Timeout in milliseconds for each accept() call. It bounds how late the loop notices stop():
	 * up to about one second after the flag is set.
	 */
	private int SOCKET_BLOCK_TIME = 1000;
    
	// Server socket parameters.
    private int server_port = 8080;

    /** Stream to which log lines are printed, {@code null} if not set. */
    private PrintStream logStream = null;

    /**
     * <p>Flag which tells whether the thread has been requested to stop.</p>
     * 
     * <p>The socket thread stops on the next basic loop iteration, after this flag has been set to
     * {@code true}.</p>
     * 
     * @see #stop()
     */
    private volatile boolean stop = false;
    
    /** Internal list of registered event listeners. */
    private final List<ServerSocketListener> listeners = new CopyOnWriteArrayList<ServerSocketListener>();
    
    /** Internal list of shutdown callbacks. */
    private final List<ServerSocketListener.ShutdownCallback> shutdownCallbacks =
            new ArrayList<ServerSocketListener.ShutdownCallback>();
    
    /** Internal list of started callbacks. */
    private final Set<Func.fv> startedCallbacks = new CopyOnWriteArraySet<Func.fv>();

    /** Local address the server socket is bound to, {@code null} for all addresses. */
    private InetAddress bind_if = null;
    
    /**
     * Listens on the default port 8080 on all local addresses.
     */
    public ServerSocketThread() {}

    public ServerSocketThread(final int port) {
        this.server_port = port;
    }

    /**
     * Binds to the first address the named interface reports. If the name cannot be resolved or the
     * interface has no address, the failure is only logged and bind_if stays null, so the thread
     * then listens on all addresses.
     */
    public ServerSocketThread(final int port, final String netInterface) {
        this.server_port = port;
        NetworkInterface nif;
        try {
            nif = NetworkInterface.getByName(netInterface);
        } catch (SocketException e) {
            log("Invalid interface (" + e.getMessage() + ")");
            return;
        }
        if(nif == null) {
            log("Invalid interface (" + netInterface + ")");
            return;
        }
        if(!nif.getInetAddresses().hasMoreElements()) {
            log("Interface has no address (" + netInterface + ")");
            return;
        }
        this.bind_if = nif.getInetAddresses().nextElement();
    }

    /**
     * A null bindAddress means all local addresses.
     */
    public ServerSocketThread(final int port, final InetAddress bindAddress) {
        this.server_port = port;
        this.bind_if = bindAddress;
    }
    
    /**
     * Started callbacks fire only after the socket is bound and configured. If creation fails,
     * listeners get a fatal error and shutdown callbacks run, but started callbacks never do.
     */
    @Override
    public void run() {
        ServerSocket ss = null;
        try {
            if(this.bind_if == null) {
                ss = new ServerSocket(this.server_port);
            } else {
                // A backlog of 0 lets ServerSocket use its default queue length.
                ss = new ServerSocket(this.server_port, 0, this.bind_if);
            }
            // Without this timeout accept() would block until a client connects, and the stop flag
            // would not be rechecked in the meantime.
            ss.setSoTimeout(this.SOCKET_BLOCK_TIME);
        } catch (IOException e) {
            log("Failed to create a listening socket. (" + e.getMessage() + ")");
            listenersError("Failed to create ServerSocket. (" + e.getMessage() + ")", true);
            invokeShutdownCallbacks();
            return;
        }

        Util.log_debug("Created ServerSocket: port = " + server_port + ", bind_if = " + this.bind_if);
        invokeStartedCallbacks();

        while(this.stop == false) {
            Socket s = null;
            try {
                // On timeout accept() throws SocketTimeoutException, which is ignored. s stays
                // null and the loop goes round to check the flag again.
                s = ss.accept();
            } catch (SocketTimeoutException e) {
            } catch (IOException e) {
                // Any other accept failure ends the thread for good and is reported as fatal.
                // Stopping through stop() takes the normal exit below and reports no error.
                log("Error while accepting a new client. (" + e.getMessage() + ")");
                listenersError("ServerSocket.accept() failed.", true);
                try {
                    ss.close();
                } catch (IOException e1) {}
                invokeShutdownCallbacks();
                return;
            }
            if(s != null) {
                // Listeners run on this thread, so a slow listener delays the next accept and the
                // stop check. The accepted socket is never closed here; the listeners own it.
                listenersNewSocket(s);
            }
        }
        try {
            ss.close();
        } catch (IOException e1) {}
        // Shutdown callbacks run on this thread, after the listening socket is closed.
        invokeShutdownCallbacks();
    }

    public InetAddress getBindAddress() {
        return this.bind_if;
    }
    
    public int getBindPort() {
        return this.server_port;
    }
    
    /** 
     * Stop the server socket thread; the listening socket is closed on the next loop iteration.
     */
    public void stop() {
        this.stop = true;
    }
    
    /**
     * Stop the server socket thread and execute a callback after the thread has terminated.
     */
    public void stop(final ServerSocketListener.ShutdownCallback callback) {
        // The callback is registered before the flag is set, so the loop cannot exit in between
        // without running it.
        addShutdownCallback(callback);
        this.stop();
    }
    
    /**
     * <p>Distributes an incoming socket to registered event listeners.</p>
     * 
     * @param socket The new connection.
     */
    private void listenersNewSocket (final Socket socket) {
        for (final ServerSocketListener l : this.listeners) {
            l.newSocket (socket);
        }
    }
    
    /**
     * <p>Distributes a socket error message to registered listeners.</p>
     * 
     * @param reason A message indicating the error.
     * @param fatal True if this error was fatal, false if the error could be recovered.
     */
    private void listenersError (final String reason, final boolean fatal) {
        for (final ServerSocketListener l : this.listeners) {
            l.error (reason, fatal);
        }
    }

    /**
     * <p>Executes the socket thread shutdown callbacks.</p>
     */
    private void invokeShutdownCallbacks () {
        // Callbacks run while the list lock is held. A callback must not add or remove shutdown
        // callbacks, since the list is being iterated.
        synchronized (this.shutdownCallbacks) {
            for (final ServerSocketListener.ShutdownCallback cb : this.shutdownCallbacks) {
                cb.didShutdown(this);
            }
        }
    }

    /**
     * <p>Executes the socket thread start callbacks.</p>
     */
    private void invokeStartedCallbacks () {
        // The copy-on-write set iterates a snapshot, so a started callback may add or remove
        // callbacks during the call. Adding the same callback twice keeps one entry.
        for (final Func.fv cb : this.startedCallbacks) {
            cb.invoke();
        }
    }
    
    /**
     * <p>Registers a new event listener.</p>
     * 
     * <p>If the listener is already registered, it is moved to the end of the list instead of being
     * registered twice.</p>
     * 
     * @param listener The event listener to register.
     * @see #removeListener(ServerSocketListener)
     */
    public void addListener (final ServerSocketListener listener) {
        // Removing first keeps each listener at most once. Re-adding moves it to the end, which
        // sets its place in the dispatch order.
        removeListener(listener);
        this.listeners.add(listener);
    }
    
    /**
     * <p>Removes a registered event listener.</p>
     * 
     * <p>If the specified listener is not registered, nothing is done.</p>
     * 
     * @param listener The event listener to remove.
     * @see #addListener(ServerSocketListener)
     */
    public void removeListener (final ServerSocketListener listener) {
        this.listeners.remove(listener);
    }
    
    /**
     * <p>Adds a shutdown callback.</p>
     * 
     * <p>The specified shutdown callback is invoked when the socket thread stops.</p>
     *
     * @param callback Shutdown callback to be executed at the end of it's life cycle.
     */
    public void addShutdownCallback (final ServerSocketListener.ShutdownCallback callback) {
        synchronized (this.shutdownCallbacks) {
            // Same rule as for listeners: at most one entry per callback, and re-adding moves it
            // to the end.
            this.shutdownCallbacks.remove(callback);
            this.shutdownCallbacks.add (callback);
        }
    }

    /**
     * <p>Adds a started (listening) callback.</p>
     * <p>The specified callback is invoked when the socket thread starts listening.</p>
     * @param callback Start callback to be executed at the start of it's life cycle.
     */
    public void addStartedCallback (final Func.fv callback) {
        this.startedCallbacks.add (callback);
    }

    public void removeStartedCallback (final Func.fv callback) {
        final boolean removed = this.startedCallbacks.remove(callback);
        if(!removed) {
            Util.log_debug("Tried to remove non-existent started callback.", this);
        }
    }

    /**
     * <p>Removes a shutdown callback.</p>
     * <p>If the specified callback is not registered, nothing is done.</p>
     * @param callback Shutdown callback to remove.
     */
    public void removeShutdownCallback (final ServerSocketListener.ShutdownCallback callback) {
        synchronized (this.shutdownCallbacks) {
            this.shutdownCallbacks.remove(callback);
        }
    }

    /**
     * <p>Removes all registered event listeners.</p>
     * @see #addListener(ServerSocketListener)
     */
    public void removeAllListeners () {
        this.listeners.clear();
    }

    /**
     * <p>Assigns a log stream to the object.</p>
     * 
     * @param logStream The log stream.
     */
    public void setLogStream(final PrintStream logStream) {
        this.logStream = logStream;
    }
    
    /**
     * <p>Logs a timestamped message to the log stream, if one has been assigned.</p>
     * 
     * @param logLine The log message.
     */
    private void log(final String logLine) {
        if(this.logStream != null) {
            this.logStream.println(System.currentTimeMillis() + ": : [ServerSocketThread] " + logLine);
        }
    }
}
