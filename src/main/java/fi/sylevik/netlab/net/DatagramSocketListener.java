/*
 * Receives packets and receive errors from DatagramSocketThread, on its reading thread.
 */
package fi.sylevik.netlab.net;

import java.net.DatagramPacket;

public interface DatagramSocketListener {
  public void gotPacket(DatagramSocketThread thread, DatagramPacket p);
  public void error(DatagramSocketThread thread, String message);
}
