/*
 * Starts a MulticastSocketReaderThread on the mDNS group and port and prints a line for each
 * packet or error it reports to this listener. The thread is configured with initWith and
 * registered with this listener before it starts running.
 */
package fi.sylevik.netlab.net.testing;

import fi.sylevik.netlab.net.DatagramSocketListener;
import fi.sylevik.netlab.net.DatagramSocketThread;
import fi.sylevik.netlab.net.MulticastSocketReaderThread;
import fi.sylevik.netlab.net.mdns.MDNS;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;

public class MulticastSocketReaderTester implements DatagramSocketListener {
	public static void main(String[] args) {
		MulticastSocketReaderTester tester = new MulticastSocketReaderTester();
		MulticastSocketReaderThread mcsThread = new MulticastSocketReaderThread();
		mcsThread.addListener(tester);
		// The first argument, if given, names the interface to join on.
		String interfaceName = "en0";
		// With no argument, "en0" is used.
		if (args.length > 0) {
			interfaceName = args[0];
		}
		try {
			mcsThread.initWith(InetAddress.getByName("224.0.0.251"), MDNS.kMulticastPort, NetworkInterface.getByName(interfaceName));
		} catch (Exception e1) {
			// If initWith throws, the reader thread is never started, so the program ends here.
			e1.printStackTrace();
			return;
		}
		Thread t = new Thread(mcsThread, "MulticastSocketReaderThread");
		// The new thread keeps the JVM alive after main returns.
		t.start();
	}

	@Override
	public void gotPacket(DatagramSocketThread thread, DatagramPacket packet) {
		System.out.println("Got packet. Length: " + packet.getLength() + ", address: " + packet.getAddress() + ", socket address: " + packet.getSocketAddress());
	}

	@Override
	public void error(DatagramSocketThread thread, String message) {
		System.out.println("Got Error: " + message);
	}
}
