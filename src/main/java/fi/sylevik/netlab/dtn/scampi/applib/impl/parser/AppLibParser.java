package fi.sylevik.netlab.dtn.scampi.applib.impl.parser;

import fi.sylevik.netlab.dtn.scampi.applib.impl.util.ThreadService;
import fi.sylevik.netlab.net.Util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Continuously parses messages coming from a dtnd application API socket and passes them on to the parser state for handling.
 *
 */
public class AppLibParser extends ThreadService {

	/**
	 * The first eight bytes of the contact header must equal this value, or validateContactHeader
	 * rejects the connection.
	 */
	public static final long API_MAGIC = 143627565716882488L;
	public static final int MAX_EID_LENGTH = 10000;
	public static final int MAX_SERVICE_NAME_LENGTH = 10000;
	/**
	 * Bounds the whole message, including its own 8-byte length and type fields, so a data payload
	 * is at most 511992 bytes.
	 */
	public static final int MAX_MSG_LENGTH = 512000;

	/** The API version this parser supports. */
	public static final int API_V_MAJOR = 4;
	public static final int API_V_MINOR = 0;

	public static final int DEFAULT_PARSER_QUEUE_SIZE = 5;
	public final ParserState parserState;

	private final DataInputStream input;


	public AppLibParser(ParserState state, InputStream input) {
		super();
		this.parserState = state;
		this.input = new DataInputStream(input);
	}

	/**
	 * Checked and not an IOException, so the catch in runLoop never swallows it, even while
	 * stopping.
	 */
	public static final class ProtocolException extends Exception {
		public ProtocolException(String cause) {
			super(cause);
		}
	}

	/**
	 * An IOException, so readers can throw it, and runLoop swallows it like any read error once
	 * stopping.
	 */
	public static final class ParsingException extends IOException {
		public ParsingException(String cause) {
			super(cause);
		}
	}

	/**
	 * Checks that the given EID length seems sane.
	 * @throws ParsingException if {@code len} is negative or larger than {@link #MAX_EID_LENGTH}
	 */
	static void validateEidLength(int len) throws ParsingException {
		if (len > MAX_EID_LENGTH)
			throw new ParsingException("EID length is too large (found: " + len + ", max allowed: " + MAX_EID_LENGTH + ").");
		if (len < 0)
			throw new ParsingException("EID length is negative (" + len + ").");
	}

	/**
	 * Checks that the given contact header is as it should be.
	 * @throws ProtocolException if the header violates the API rules.
	 */
	static void validateContactHeader(Protocol.ContactHeader header) throws ProtocolException {
		if (header.apiMagic != API_MAGIC)
			throw new ProtocolException("Incorrect API magic (found: " + Long.toHexString(header.apiMagic).toUpperCase() + ", expected: " + Long.toHexString(API_MAGIC).toUpperCase() + ").");
	}

	/**
	 * Checks that the given API message length seems sane, if not, throws an appropriate exception
	 * @throws ParsingException if the length is shorter than its own 8 header bytes or too big
	 */
	static void validateMsgLength(int len) throws ParsingException {
		if (len > MAX_MSG_LENGTH)
			throw new ParsingException("API message length is too large (found: " + len + ", max allowed: " + MAX_MSG_LENGTH + ").");
		if (len < 8)
			throw new ParsingException("API message length is shorter than its header (" + len + ").");
	}

	/**
	 * The main parser loop - reads data from {@link #input}, parses it and lets each message handle itself against {@link #parserState}. End-of-stream is detected by an IOException being thrown upon reading.
	 * @throws ProtocolException if the received message violates the API rules or is otherwise malformed.
	 */
	@Override
	protected final void runLoop() throws IOException, ProtocolException {
		try {
			final Protocol.ContactHeader contactHeader = readContactHeader(input);
				// Only the magic is checked; the version fields are read but never compared
				// against API_V_MAJOR or API_V_MINOR.
				validateContactHeader(contactHeader);
				// The header is stored before the onConnected callbacks run, so they can already
				// read it.
				parserState.contactHeader = contactHeader;
				parserState.invokeOnConnected(parserState.contactHeader.eid);

			while (!Thread.currentThread().isInterrupted()) {
				final ApiMessage msg = readApiMessage(input);

				// Messages are parsed and handled one at a time on this thread, so every callback
				// they trigger runs here too.
				final Protocol.Message protocolMessage = Protocol.parseMessage(msg.type, msg.data);
				protocolMessage.handle(parserState);
			}
		} catch (IOException e) {
			// if we're stopping, just ignore whatever happened
			if (!super.isStopping())
				throw e;
		}
	}

	/** Closes the parser's input stream. */
	@Override
	protected final void shutdown() {
		try {
			// Closing the stream is what ends a blocked read in runLoop; the IOException this
			// raises is ignored there once stopping.
			input.close();
		} catch (IOException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Reads an API contact header from the given input. Does NOT perform check of the parsed values against the API rules.
	 * @throws IOException upon failing to read the input
	 * @throws ParsingException upon detecting an error in the message
	 */
	private Protocol.ContactHeader readContactHeader(DataInputStream in) throws IOException {
		final long apiMagic = in.readLong();
		final int apiVersionMajor = in.readInt();
		final int apiVersionMinor = in.readInt();
		final int eidLen = in.readInt();
			// Checked before allocating, so a peer-supplied length cannot force a huge or negative
			// array.
			validateEidLength(eidLen);
		final byte[] eid = new byte[eidLen];
		in.readFully(eid);
		final String eidString = new String(eid, "UTF-8");

		Util.log_debug("Read contact header: version = " + apiVersionMajor + "." + apiVersionMinor + ", EID = " + eidString, this);
		return new Protocol.ContactHeader(apiMagic, apiVersionMajor, apiVersionMinor, eidString);
	}

	/**
	 * Reads an API message from the given input. Does NOT preform checks on the message contents.
	 * @throws IOException
	 */
	private ApiMessage readApiMessage(DataInputStream in) throws IOException {
		final int msgLength = in.readInt();
		final int msgType = in.readInt();
		// msgLength counts itself and msgType, e.g. 20 leaves 12 data bytes.
		final int dataLength = msgLength - 4 - 4; // 4 bytes for msgType, 4 for length
			// Checked before the buffer is allocated, so an oversized length fails without
			// allocating it.
			validateMsgLength(msgLength);
		byte[] data = new byte[dataLength];
		in.readFully(data);

		return new ApiMessage(msgType, data);
	}


	/**
	 * data holds only the payload, without the 8 header bytes.
	 */
	static final class ApiMessage {
		public final int type;
		public final byte[] data;

		public ApiMessage(int type, byte[] data) {
			super();
			this.type = type;
			this.data = data;
		}
	}
}
