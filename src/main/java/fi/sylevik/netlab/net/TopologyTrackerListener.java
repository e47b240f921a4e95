package fi.sylevik.netlab.net;

import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 Interface for listeners to topology change events.
 Used by TopologyTracker to notify of topology
 changes, network interfaces and IP addresses
 added/removed/updated.
 */

public interface TopologyTrackerListener
{
	/**
	 * Every callback receives the tracker that raised the event, so one listener can be registered
	 * with several trackers.
	 */
	public void addressAdded(TopologyTracker t, InetAddress addr);
	public void interfaceAdded(TopologyTracker t, NetworkInterface iface);
	public void interfaceUpdated(TopologyTracker t, NetworkInterface iface);	
	public void addressRemoved(TopologyTracker t, InetAddress addr);
	public void interfaceRemoved(TopologyTracker t, NetworkInterface iface);
}
