/*
 * Extends the datagram reader to receive from a multicast group. initWith creates a socket bound
 * to the given port, joins the group on the given interface and hands the socket to the base
 * class, which sets the receive timeout. stop leaves the group before setting the base stop flag,
 * and the base loop then closes the socket. The no-argument constructor leaves everything unset,
 * so initWith must run before run or stop.
 */
package fi.sylevik.netlab.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

public class MulticastSocketReaderThread extends DatagramSocketThread {
  protected MulticastSocket mcSock;
  private NetworkInterface intf;
  private InetAddress mcAddr;
  private int port;
  
  public MulticastSocketReaderThread() {
  }
  
  public MulticastSocketReaderThread(InetAddress mcAddress, int port,
                                     NetworkInterface joinInterface)
      throws Exception {
    initWith(mcAddress, port, joinInterface);
  }
  
  public MulticastSocketReaderThread initWith(InetAddress mcAddress,
                                              int port,
                                              NetworkInterface joinInterface)
      throws Exception {
    mcAddr = mcAddress;
    this.port = port;
    intf = joinInterface;
    
    mcSock = getSocket(mcAddress, port, joinInterface);
    
    super.initWithSocket(mcSock);
    
    return this;
  }
  
  @Override
  public void stop() {
    try {
      // A failure to leave the group is only logged; the stop flag is still set.
      mcSock.leaveGroup(new InetSocketAddress(mcAddr, port), intf);
    } catch (IOException e) {
      Util.log_error("Failed to leave multicast group "
                             + mcAddr.getHostName()
                             + ":" + port
                             + ", interface: " + intf.getDisplayName()
                             + "(" + e.getMessage() + ").", this);
    }
    super.stop();
  }
  
  private MulticastSocket getSocket(InetAddress mcAddress,
                                    int port,
                                    NetworkInterface bindInterface)
      throws Exception {
    // Rejects non-multicast addresses before any socket is opened.
    if (!mcAddress.isMulticastAddress()) {
      Util.log_error("Not a multicast address: " + mcAddress.getHostName(), this);
      throw new Exception("Not a multicast address: " + mcAddress.getHostName());
    }
    Util.log_verbose("Creating multicast socket on port "
                             + port + ", interface "
                             + bindInterface.getDisplayName() + ".", this);
    // Bound to the wildcard address on port, so it receives datagrams sent to that port on any
    // local address.
    MulticastSocket mcsock = new MulticastSocket(port);
    try {
      mcsock.joinGroup(new InetSocketAddress(mcAddress, port), bindInterface);
    } catch (IOException e) {
      // Closed before rethrowing so a failed join does not leave the port bound.
      mcsock.close();
      throw e;
    }
    Util.log_verbose("Joining multicast group '"
                             + mcAddress.getHostAddress() + "' on interface '"
                             + bindInterface.getDisplayName() + "'.", this);
    return mcsock;
  }
}
