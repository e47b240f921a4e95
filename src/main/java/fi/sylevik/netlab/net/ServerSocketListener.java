package fi.sylevik.netlab.net;

import java.net.Socket;

/**
 * <p>Interface for {@link ServerSocketThread} event listeners.</p>
 * 
 * @see ServerSocketThread
 */
public interface ServerSocketListener {
    
    /**
     * <p>Called by a {@link ServerSocketThread} when it crashes.</p>
     * 
     * <p>If the thread is stopped with the {@link ServerSocketThread#stop()} method, this callback is not
     * called.</p>
     * 
     * @param reason Description of the error.
     * @param fatal If true, the server socket thread has stopped and it cannot be restarted.
     */
    public void error (String reason, boolean fatal);
    
    /**
     * <p>Called by a {@link ServerSocketThread} when it receives a new connection.</p>
     * 
     * <p>The connection is already fully established when this callback is invoked.</p>
     * 
     * @param socket {@link Socket} representing the new connection.
     */
    public void newSocket (Socket socket);
    
    /**
     * <p>Callback for socket thread shutdown.</p>
     */
    public interface ShutdownCallback {
        
        /**
         * <p>Invoked when a socket thread shuts down.</p>
         */
        void didShutdown (ServerSocketThread thread);
        
    }
    
}
