/*
 * Holds the callbacks that client code registers and the latest values read off the parser stream,
 * shared between the parser thread and registering threads. AppLibParser stores the contact header
 * here and then fires invokeOnConnected; parsed protocol messages call the other invoke methods
 * against it. Copy-on-write sets and concurrent maps let callbacks be added or removed from other
 * threads while an invoke loop iterates over a snapshot. Because registrations are sets, adding an
 * equal callback twice keeps one copy, so it fires once.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.parser;

import fi.sylevik.netlab.dtn.scampi.applib.SCAMPIMessage;
import fi.sylevik.netlab.util.func.Func;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/** 
 * Holds (most of) the state of a the corresponding app lib parser - contains configured callbacks and the last values read from parser stream.
 * 
 */
public class ParserState {

	/**
	 * Volatile so values written by the parser thread, such as contactHeader before the connected
	 * callbacks run, are visible to other threads.
	 */
	volatile SCAMPIMessage incomingMessage;
	volatile String incomingService;
	volatile Protocol.ContactHeader contactHeader;
	volatile Protocol.GpsLocation location;

	
	/**
	 * Stores the user-supplied callbacks for various parser events.
	 */
	private final Set<Func.f1v<String>>							onConnected = 		new CopyOnWriteArraySet<Func.f1v<String>>();
	private final Set<Func.f1v<Protocol.GpsLocation>>			onLocationUpdated = new CopyOnWriteArraySet<Func.f1v<Protocol.GpsLocation>>();
	private final Set<Func.f1v<Protocol.PeerDiscovery>>			onPeerDiscovery = 	new CopyOnWriteArraySet<Func.f1v<Protocol.PeerDiscovery>>();
	/**
	 * Holds one callback per publish id, unlike the other events, which allow many listeners.
	 */
	private final Map<Integer, Func.fv>							onPublishDone = 	new ConcurrentHashMap<Integer, Func.fv>();
	private final Map<String, Set<Func.f1v<SCAMPIMessage>>>		onMessageReceived = new ConcurrentHashMap<String, Set<Func.f1v<SCAMPIMessage>>>();
	private final Set<Func.f2v<String, SCAMPIMessage>>			onAllMessageReceived = new CopyOnWriteArraySet<Func.f2v<String, SCAMPIMessage>>();
	private final Set<Func.f1v<String>>							onDeleted = 		new CopyOnWriteArraySet<Func.f1v<String>>();
	

	public final void addOnConnectedCallback(Func.f1v<String> callback) {
		onConnected.add(callback);
	}

	public final void addOnLocationUpdatedCallback(Func.f1v<Protocol.GpsLocation> callback) {
		onLocationUpdated.add(callback);
	}

	public final void addOnPeerDiscoveredCallback(Func.f1v<Protocol.PeerDiscovery> callback) {
		onPeerDiscovery.add(callback);
	}
	
	/**
	 * Registering again under the same id replaces the earlier callback.
	 */
	public final void addOnPublishDoneCallback(int publishId, Func.fv callback) {
		onPublishDone.put(publishId, callback);
	}
	
	public final void addOnMessageReceivedCallback(String service, Func.f1v<SCAMPIMessage> callback) {
		Set<Func.f1v<SCAMPIMessage>> callbacks = onMessageReceived.get(service);
		if (callbacks == null) {
			callbacks = new CopyOnWriteArraySet<Func.f1v<SCAMPIMessage>>();
			// If another thread inserted a set for this service first, adopt that set so neither
			// registration is lost.
			Set<Func.f1v<SCAMPIMessage>> existing = onMessageReceived.putIfAbsent(service, callbacks);
			if (existing != null) {
				callbacks = existing;
			}
		}
		callbacks.add(callback);
	}
	
	public final void addOnAllMessageReceivedCallback(Func.f2v<String, SCAMPIMessage> callback) {
		onAllMessageReceived.add(callback);
	}
	
	public final void addOnDeletedCallback(Func.f1v<String> callback) {
		onDeleted.add(callback);
	}
	
	
	public void removeConnectedCallback(Func.f1v<String> callback) {
		onConnected.remove(callback);
	}

	public void removeOnLocationUpdatedCallback(Func.f1v<Protocol.GpsLocation> callback) {
		onLocationUpdated.remove(callback);
	}

	public void removeOnPeerDiscoveredCallback(Func.f1v<Protocol.PeerDiscovery> callback) {
		onPeerDiscovery.remove(callback);
	}
	
	public void removeOnPublishDone(int publishId) {
		onPublishDone.remove(publishId);
	}
	
	public void removeOnDeletedCallback(		Func.f1v<String> callback) {
		onDeleted.remove(callback);
	}
	

	/**
	 * A callback that throws stops the loop, so later callbacks in the set are skipped for this
	 * event.
	 */
	public void invokeOnConnected(String EID) {
		for (Func.f1v<String> cb : onConnected)
			cb.invoke(EID);
	}

	public void invokeOnLocationUpdated(Protocol.GpsLocation location) {
		for (Func.f1v<Protocol.GpsLocation> cb : onLocationUpdated)
			cb.invoke(location);
	}

	public void invokeOnPeerDiscovered(Protocol.PeerDiscovery peer) {
		for (Func.f1v<Protocol.PeerDiscovery> cb : onPeerDiscovery)
			cb.invoke(peer);
	}
	
	/**
	 * One-shot: the callback is dropped only after it returns normally, and an id with no callback
	 * is ignored.
	 */
	public void invokeOnPublishDone(int publishId) {
		Func.fv cb = onPublishDone.get(publishId);
		if (cb != null) {
			cb.invoke();
			onPublishDone.remove(publishId);
		}
	}
	
	/**
	 * Service-specific callbacks run before the catch-all ones; a service with no registrations
	 * reaches only the catch-all set.
	 */
	public void invokeOnReceived(String service, SCAMPIMessage message) {
		final Set<Func.f1v<SCAMPIMessage>> serviceCallbacks = onMessageReceived.get(service);
		if (serviceCallbacks != null) {
			for (Func.f1v<SCAMPIMessage> cb : serviceCallbacks)
				cb.invoke(message);
		}
		for (Func.f2v<String, SCAMPIMessage> cb : onAllMessageReceived)
			cb.invoke(service, message);
	}
	
	public void invokeOnDeleted(String appTag) {
		for (Func.f1v<String> cb : onDeleted)
			cb.invoke(appTag);
	}
	
}
