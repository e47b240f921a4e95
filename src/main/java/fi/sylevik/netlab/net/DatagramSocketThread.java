/*
 * Runs a receive loop on a datagram socket, passing each packet to the registered listeners on the
 * same thread until it is stopped or a receive fails. The socket's two-second timeout lets the
 * loop notice the stop flag between receives. On either exit the loop closes the socket and then
 * runs the shutdown callbacks. A socket must be set by a constructor or by initWithSocket before
 * run.
 */
package fi.sylevik.netlab.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DatagramSocketThread implements Runnable {
  public static final int kRecvBufferSize = 2048;
  public static final int kSoTimeout = 2000;
  
  private DatagramSocket sock = null;
  /**
   * One buffer is reused for every receive, so the next packet overwrites a packet's data;
   * listeners must copy anything they keep before returning.
   */
  private byte[] buffer = new byte[kRecvBufferSize];
  private Collection<DatagramSocketListener> listeners;
  private volatile boolean stop = false;
  
  /**
   * Guarded by synchronizing on the list itself; the callbacks run while that lock is held.
   */
  private final List<ShutdownCallback> shutdownCallbacks = new ArrayList<ShutdownCallback>();
  
  public DatagramSocketThread() {
    this.listeners = new CopyOnWriteArrayList<DatagramSocketListener>();
  }
  
  public DatagramSocketThread(DatagramSocket socket) {
    this();
    initWithSocket(socket);
  }

  public void initWithSocket(DatagramSocket socket) {
    this.sock = socket;
    try {
      // Without this timeout, receive would block until a packet arrives and stop would not take
      // effect until then.
      this.sock.setSoTimeout(kSoTimeout);
    } catch (SocketException e) {
      Util.log("Failed to set socket timeout (" + e.getMessage() + ")", this);
      Util.log("Will block indefinitely if started.", this);
    }
  }
  
  public DatagramSocketThread(DatagramSocket socket, int recvBufferSize) {
    this(socket);
    // Replaces the default buffer after the socket is set up; DatagramSocket.receive truncates
    // datagrams larger than the buffer.
    buffer = new byte[recvBufferSize];
  }
  
  public void run() {
    while(!stop) {      
      DatagramPacket recv = new DatagramPacket(buffer, buffer.length);
      
      try {
        sock.receive(recv);
      } catch (SocketTimeoutException e) {
        // A timeout is normal: loop back and check stop again.
        continue;
      } catch (IOException e) {
        Util.log("Receiving failed (" + e.getMessage() + ")", this);
        listeners_error("Receiving failed (" + e.getMessage() + ")");
        sock.close();
        invokeShutdownCallbacks();
        return;
      }
      
      listeners_gotPacket(recv);
    }
    try {sock.close(); } catch (Exception e){}
    invokeShutdownCallbacks();
  }
  
  public void stop() {
    stop = true;
  }
  
  /**
   * The callback is registered before the flag is set, so a loop that is still running will invoke
   * it on exit.
   */
  public void stop(ShutdownCallback callback) {
      addShutdownCallback(callback);
      stop();
  }
  
  private void listeners_gotPacket(DatagramPacket p) {
    for (DatagramSocketListener l : listeners) { l.gotPacket(this, p); }
  }
  
  private void listeners_error(String message) {
    for (DatagramSocketListener l : listeners) { l.error(this, message); }
  }
  
  public void addListener(DatagramSocketListener listener) {
    // A listener equal to one already registered is not added again.
    if (!listeners.contains(listener)) { listeners.add(listener); }
  }
  
  public void removeListener(DatagramSocketListener listener) {
    listeners.remove(listener);
  }
  
  public void removeAllListeners() {
    listeners.clear();
  }
  
  public interface ShutdownCallback {
      
      public void didShutdown(DatagramSocketThread thread);
      
  }
  
  public void addShutdownCallback(ShutdownCallback callback) {
      synchronized (shutdownCallbacks) {
          if (!shutdownCallbacks.contains(callback)) {
              shutdownCallbacks.add(callback);
          }
      }
  }
  
  protected void invokeShutdownCallbacks() {
      synchronized (shutdownCallbacks) {
          for (ShutdownCallback cb : shutdownCallbacks) {
              cb.didShutdown(DatagramSocketThread.this);
          }
      }
  }
  
}
