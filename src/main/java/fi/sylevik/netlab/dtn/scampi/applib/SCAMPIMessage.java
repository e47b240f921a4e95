/*
 * Holds one message, built by the application for publishing or filled in by the parser on
 * receipt. The app tag, persistence flag and lifetime are fixed at construction. Metadata is kept
 * per namespace, and content items stay in the order they were added. The getters return the field
 * objects themselves, so a change made through them changes the message.
 */
package fi.sylevik.netlab.dtn.scampi.applib;

import fi.sylevik.netlab.dtn.scampi.applib.impl.message.ContentType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A message an application publishes on a service, or receives from one: metadata by namespace
 * and key, and content items in order.
 */
public class SCAMPIMessage {
	
	private final String appTag;
	private final boolean persistent;
	private final long lifetime;
	/**
	 * Both levels are LinkedHashMaps, so namespaces and keys come back in the order they were
	 * first put, as in {app={title=Hi, count=5, ratio=0.5}}.
	 */
	private final Map<String, Map<String, Object>> metadata = new LinkedHashMap<String, Map<String, Object>>();
	private final List<ContentType> content = new ArrayList<ContentType>();
	
	public SCAMPIMessage(String appTag, boolean persistent, long lifetime) {
		this.appTag = appTag;
		this.persistent = persistent;
		this.lifetime = lifetime;
	}
	
	/**
	 * Sets a metadata value: a String, Long or Double.
	 */
	public void putMetadata(String namespace, String key, Object value) {
		Map<String, Object> values = metadata.get(namespace);
		// A namespace's inner map is created with its first key. Putting an existing key again
		// replaces the value but keeps its original place.
		if (values == null) {
			values = new LinkedHashMap<String, Object>();
			metadata.put(namespace, values);
		}
		values.put(key, value);
	}
	
	public void addContent(ContentType item) {
		content.add(item);
	}
	
	public String getAppTag() {
		return appTag;
	}
	
	public boolean isPersistent() {
		return persistent;
	}
	
	public long getLifetime() {
		return lifetime;
	}
	
	public Map<String, Map<String, Object>> getMetadata() {
		return metadata;
	}
	
	public List<ContentType> getContent() {
		return content;
	}
	
}
