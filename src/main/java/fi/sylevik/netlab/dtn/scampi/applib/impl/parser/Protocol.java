/*
 * Turns each framed message from the router into a Message, which the parser thread later applies
 * to ParserState. parseMessage reads the whole payload first, so a short or malformed payload
 * throws before any state changes. A received publication needs four messages in order: start
 * (105) creates incomingService and incomingMessage, metadata (110) and content (111) fill the
 * message, and end (106) hands it to the received callbacks.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.parser;

import fi.sylevik.netlab.dtn.scampi.applib.SCAMPIMessage;
import fi.sylevik.netlab.dtn.scampi.applib.impl.message.BufferContentType;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The messages the router sends to the application, and what each one does to the
 * {@link ParserState}. A message delivered on a subscribed service comes as the same start,
 * metadata, content and end messages that the writer's publish sends.
 */
public final class Protocol {

	private Protocol() {
	}

	/** The router's contact header: the API magic and version, and the router's EID. */
	static final class ContactHeader {
		final long apiMagic;
		final int apiVersionMajor;
		final int apiVersionMinor;
		final String eid;

		ContactHeader(long apiMagic, int apiVersionMajor, int apiVersionMinor, String eid) {
			this.apiMagic = apiMagic;
			this.apiVersionMajor = apiVersionMajor;
			this.apiVersionMinor = apiVersionMinor;
			this.eid = eid;
		}
	}

	/** A parsed message, applied to the parser state on the parser thread. */
	interface Message {
		void handle(ParserState state);
	}

	public static final class GpsLocation {
		public final double latitude;
		public final double longitude;

		GpsLocation(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	/** A peer found by the router. */
	public static final class PeerDiscovery {
		public final String eid;

		PeerDiscovery(String eid) {
			this.eid = eid;
		}
	}

	/**
	 * Parses the payload of a message of the given type.
	 * @throws AppLibParser.ParsingException if the payload does not hold what the type needs
	 * @throws AppLibParser.ProtocolException if the type is unknown
	 */
	static Message parseMessage(int type, final byte[] data) throws AppLibParser.ParsingException, AppLibParser.ProtocolException {
		// ByteArrayInputStream.available() reports the exact number of bytes left, which
		// readString and the metadata loop rely on.
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			switch (type) {
			// With service "news" and app tag "note", the payload is 4+4+4+4+4+1+8 = 29 bytes, or
			// 37 with the frame header. The service is bounded by MAX_SERVICE_NAME_LENGTH, the app
			// tag only by the payload size.
			case 105: { // publish start: service, app tag, publish id, persistent, lifetime
				final String service = readString(in, AppLibParser.MAX_SERVICE_NAME_LENGTH);
				final String appTag = readString(in, data.length);
				in.readInt(); // the publisher's id, of no use to a receiver
				final boolean persistent = in.readBoolean();
				final long lifetime = in.readLong();
				return new Message() {
					public void handle(ParserState state) {
						state.incomingService = service;
						state.incomingMessage = new SCAMPIMessage(appTag, persistent, lifetime);
					}
				};
			}
			case 110: { // publish metadata: namespace, then (key, value type, value) until the end
				final String namespace = readString(in, data.length);
				final Map<String, Object> values = new LinkedHashMap<String, Object>();
				// Entries are read until no byte is left. A payload holding only the namespace
				// therefore adds nothing, and a truncated entry hits EOF and ends in a
				// ParsingException.
				while (in.available() > 0) {
					final String key = readString(in, data.length);
					final int valueType = in.readInt();
					// Type 0 is a length-prefixed UTF-8 string, 1 a long and 2 a double. Any other
					// number rejects the whole message.
					if (valueType == 0) {
						values.put(key, readString(in, data.length));
					} else if (valueType == 1) {
						values.put(key, in.readLong());
					} else if (valueType == 2) {
						values.put(key, in.readDouble());
					} else {
						throw new AppLibParser.ParsingException("Unknown metadata value type (" + valueType + ").");
					}
				}
				return new Message() {
					public void handle(ParserState state) {
						// Writes into the message that a preceding 105 created. An empty entry map
						// leaves no namespace behind.
						for (Map.Entry<String, Object> value : values.entrySet()) {
							state.incomingMessage.putMetadata(namespace, value.getKey(), value.getValue());
						}
					}
				};
			}
			case 111: // publish content: the bytes of one item
				return new Message() {
					public void handle(ParserState state) {
						// The payload array itself becomes the item's data. An empty payload gives
						// an empty item.
						state.incomingMessage.addContent(new BufferContentType(data));
					}
				};
			case 106: // publish end
				return new Message() {
					public void handle(ParserState state) {
						state.invokeOnReceived(state.incomingService, state.incomingMessage);
					}
				};
			case 120: { // publish done: the publish id
				// A payload shorter than 4 bytes makes readInt hit EOF, which is reported as a
				// ParsingException.
				final int publishId = in.readInt();
				return new Message() {
					public void handle(ParserState state) {
						state.invokeOnPublishDone(publishId);
					}
				};
			}
			case 155: { // deleted: the app tag
				// Unlike the readString fields, the app tag here and the EID in 162 take the whole
				// payload as UTF-8, with no length prefix.
				final String appTag = new String(data, "UTF-8");
				return new Message() {
					public void handle(ParserState state) {
						state.invokeOnDeleted(appTag);
					}
				};
			}
			case 162: { // peer discovered: the peer's EID
				final PeerDiscovery peer = new PeerDiscovery(new String(data, "UTF-8"));
				return new Message() {
					public void handle(ParserState state) {
						state.invokeOnPeerDiscovered(peer);
					}
				};
			}
			case 172: { // location update: latitude and longitude
				// Java evaluates arguments left to right, so the first double read is the
				// latitude.
				final GpsLocation location = new GpsLocation(in.readDouble(), in.readDouble());
				return new Message() {
					public void handle(ParserState state) {
						// The location is stored before the callbacks run, so state.location
						// already holds it when they see it.
						state.location = location;
						state.invokeOnLocationUpdated(location);
					}
				};
			}
			default:
				throw new AppLibParser.ProtocolException("Unknown message type (" + type + ").");
			}
		} catch (AppLibParser.ParsingException e) {
			// A ParsingException, such as one from readString, is thrown again with its own
			// message. Any other IO error, such as EOF on a short payload, becomes a generic
			// malformed-message ParsingException.
			throw e;
		} catch (IOException e) {
			throw new AppLibParser.ParsingException("Malformed message of type " + type + " (" + e + ").");
		}
	}

	/** Reads a 4-byte length and that many bytes of UTF-8. */
	private static String readString(DataInputStream in, int maxLength) throws IOException {
		final int length = in.readInt();
		// The length is checked before any allocation. A negative length, for example one whose
		// first byte is 0xFF, a length over maxLength, or one past the bytes left is refused
		// instead of allocating an array.
		if (length < 0 || length > maxLength || length > in.available()) {
			throw new AppLibParser.ParsingException("Invalid string length (" + length + ").");
		}
		final byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}
}
