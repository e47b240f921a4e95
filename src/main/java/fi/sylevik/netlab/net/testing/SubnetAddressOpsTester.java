/*
 * Prints whether Util.isInSameSubnet judges two hard-coded address pairs, one IPv4 and one IPv6,
 * to share a subnet. The IPv4 pair differs in its third byte, and the IPv6 pair differs in its
 * first group and last group.
 */
package fi.sylevik.netlab.net.testing;

import fi.sylevik.netlab.net.Util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SubnetAddressOpsTester {
	public static void main(String[] args) {
		InetAddress local;
		try {
			local = InetAddress.getByName("192.168.0.10");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return;
		}
		
		InetAddress remote;
		try {
			remote = InetAddress.getByName("192.168.1.255");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return;
		}
		
		// Each check has its own try block, so an exception from the IPv4 pair still lets the IPv6
		// pair run.
		try {
			check(local, remote);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// Literal addresses are parsed without a name lookup.
			local = InetAddress.getByName("fe80::d69a:20ff:fed0:dfe6");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return;
		}
		
		try {
			remote = InetAddress.getByName("fe81::d69a:20ff:fed0:0000");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return;
		}
		
		try {
			check(local, remote);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void check(InetAddress local, InetAddress remote) throws Exception {
		if (Util.isInSameSubnet(local, remote)) {
			System.out.println(local.getHostAddress() + " - " + remote.getHostAddress() + " are in the same subnet.");
		} else {
			System.out.println(local.getHostAddress() + " - " + remote.getHostAddress() + " are NOT in the same subnet.");
		}
	}
}
