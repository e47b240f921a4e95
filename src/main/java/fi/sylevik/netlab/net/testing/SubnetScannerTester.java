/*
 * Scans the subnet of a given IPv4 address and prints each reachable address, then the total time
 * taken. main derives the prefix length with Util, builds a SubnetScanner, registers this listener
 * and records the start time. The scanner then reports back through reachableAddress and
 * doneScanning.
 */
package fi.sylevik.netlab.net.testing;

import fi.sylevik.netlab.net.SubnetScanner;
import fi.sylevik.netlab.net.SubnetScannerListener;
import fi.sylevik.netlab.net.Util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SubnetScannerTester implements SubnetScannerListener {
	public static void main(String[] args) throws Exception {
		String address = "10.240.41.10";
		if (args.length > 0) {
			address = args[0];
		}
		
		InetAddress addr = InetAddress.getByName(address);
		// For a non-IPv4 address, nothing is printed and main simply returns.
		if (addr instanceof Inet4Address) {
			short prefix = Util.getSubnetPrefixLength(addr);
			System.out.println("Address: " + addr.getHostAddress() + ", prefix: " + prefix);
			
			SubnetScannerTester tester = new SubnetScannerTester();
			SubnetScanner scanner;
			try {
				scanner = new SubnetScanner((Inet4Address)addr, prefix, 8, 500);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
			scanner.setListener(tester);
			// START is set just before scanning begins so that doneScanning measures only the
			// scan.
			START = System.currentTimeMillis();
			scanner.startScanning();
		}
	}
	
	/**
	 * Static, so the listener callbacks can read the start time that main wrote.
	 */
	public static long START;
	
	@Override
	public void reachableAddress(SubnetScanner scanner, Inet4Address address) {
		System.out.println("Scanner found address: " + address.getHostAddress());
	}

	@Override
	public void doneScanning(SubnetScanner scanner) {
		long stop = System.currentTimeMillis();
		System.out.println("*** DONE ***");
		// Converts milliseconds to seconds; for example, a difference of 12345 ms prints "Took
		// 12.345 sec.".
		System.out.println("Took " + ((stop - START)/1000.0) + " sec.");
	}
}
