/*
 * Scans the IPv4 range between a start and an end address with a ConnectivityScanner, printing
 * each address found, a line when the scan finishes and one when the scanner shuts down; main
 * returns right after start(), leaving all output to the callbacks.
 */
package fi.sylevik.netlab.net.testing;

import fi.sylevik.netlab.net.ConnectivityScanner;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.func.Func;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 Tests the ConnectivityScanner.
 */

public class ConnectivityScannerTester
{
	public static void main(String[] args)
		throws UnknownHostException, SocketException
	{
		Util.setLogStream(System.out);
		Util.setLogLevel(3);
		
		// The first and second arguments, if given, replace the default start and end addresses.
		String startAddress = "192.168.0.1";
		String endAddress = "192.168.0.254";
		if (args.length > 0)
			startAddress = args[0];
		if (args.length > 1)
			endAddress = args[1];

		// For an IPv6 argument getByName returns an Inet6Address, and this cast then throws
		// ClassCastException.
		final Inet4Address start = (Inet4Address)Inet4Address.getByName(startAddress);
		final Inet4Address end   = (Inet4Address)Inet4Address.getByName(endAddress);
		// netIf is null unless this host owns the start address.
		final NetworkInterface netIf = NetworkInterface.getByInetAddress(start);
		final int count = 8;
		final int timeout = 1000;

		final ConnectivityScanner scanner = new ConnectivityScanner(start, end, count,
																	timeout, netIf);
		scanner.addOnFoundCallback(new Func.f1v<Inet4Address>()
			{
				public void invoke(Inet4Address address)
				{
					// Each callback prints while holding the System.out lock, so its line is not
					// split by another callback printing at the same time.
					synchronized (System.out)
					{
						System.out.println("Found: "+address.getHostAddress());
					}
				}
			});

		scanner.addOnFinishedCallback(new Func.fv()
			{
				public void invoke()
				{
					synchronized (System.out)
					{
						System.out.println("Scan finished.");
					}

					// Stopping is left to the finished callback, so the scanner is stopped only
					// once the scan completes.
					scanner.stop();
				}
			});

		scanner.addOnShutdownCallback(new Func.fv()
			{
				public void invoke()
				{
					synchronized (System.out)
					{
						System.out.println("Scanner shut down.");
					}
				}
			});

		scanner.start();
	}
}
