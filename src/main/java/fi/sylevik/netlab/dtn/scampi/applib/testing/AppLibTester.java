/*
 * Drives one session from the command line. It puts a parser on the socket's input and a writer on
 * its output, prints every callback, then queues the handshake, both registrations, a subscription
 * and one publication. When its own app tag comes back it sends a delete, and the router's delete
 * report stops both services, after which the socket is closed.
 */
package fi.sylevik.netlab.dtn.scampi.applib.testing;

import fi.sylevik.netlab.dtn.scampi.applib.SCAMPIMessage;
import fi.sylevik.netlab.dtn.scampi.applib.impl.message.BufferContentType;
import fi.sylevik.netlab.dtn.scampi.applib.impl.message.ContentType;
import fi.sylevik.netlab.dtn.scampi.applib.impl.parser.AppLibParser;
import fi.sylevik.netlab.dtn.scampi.applib.impl.parser.ParserState;
import fi.sylevik.netlab.dtn.scampi.applib.impl.parser.Protocol;
import fi.sylevik.netlab.dtn.scampi.applib.impl.util.CompositeService;
import fi.sylevik.netlab.dtn.scampi.applib.impl.util.Service;
import fi.sylevik.netlab.dtn.scampi.applib.impl.writer.AppLibWriter;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.func.Func;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Connects to the router at HOST:PORT, registers for peer discovery and location updates,
 * subscribes to SERVICE and publishes a message on it with the given content and metadata, and
 * prints every callback. Once its own message comes back it deletes it, and it stops when the
 * router reports the message deleted.
 *
 * Usage:
 * java AppLibTester HOST PORT SERVICE APP_TAG CONTENT [NAMESPACE.KEY=VALUE ...]
 */
public class AppLibTester {
	public static void main(String[] args) throws Exception {
		// Fewer than five arguments prints the usage and exits without connecting.
		if (args.length < 5) {
			System.out.println("Usage: AppLibTester HOST PORT SERVICE APP_TAG CONTENT [NAMESPACE.KEY=VALUE ...]");
			return;
		}
		// Sends the library's log lines to the console. Util prints nothing until a stream is set,
		// since the stream starts as null.
		Util.setLogStream(System.out);
		
		final String service = args[2];
		final String appTag = args[3];
		final Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
		final ParserState state = new ParserState();
		final AppLibParser parser = new AppLibParser(state, socket.getInputStream());
		final AppLibWriter writer = new AppLibWriter(10,
				new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
		// The parser and writer go into one CompositeService. The program starts and stops them,
		// and watches their errors and stop, only through it.
		final CompositeService services = new CompositeService(new HashSet<Service>(Arrays.<Service>asList(parser, writer)));
		
		// Every callback is registered before services.start(), so none is missing when the parser
		// handles the router's first messages.
		state.addOnConnectedCallback(new Func.f1v<String>() {
			public void invoke(String eid) {
				System.out.println("Connected to " + eid);
			}
		});
		state.addOnAllMessageReceivedCallback(new Func.f2v<String, SCAMPIMessage>() {
			public void invoke(String receivedService, SCAMPIMessage message) {
				StringBuilder sizes = new StringBuilder();
				for (ContentType item : message.getContent()) {
					// The cast holds because the parser builds every received content item as a
					// BufferContentType.
					sizes.append(" ").append(((BufferContentType) item).getData().length);
				}
				System.out.println("Received on " + receivedService + ": app tag " + message.getAppTag()
						+ ", metadata " + message.getMetadata() + ", content sizes" + sizes);
				// Only a message with this program's own app tag triggers the delete. An
				// interrupted enqueue ends the session instead.
				if (message.getAppTag().equals(appTag)) {
					try {
						writer.sendDelete(appTag);
					} catch (InterruptedException e) {
						services.stop();
					}
				}
			}
		});
		// Registered for publish id 1, the same id passed to sendPublish below.
		state.addOnPublishDoneCallback(1, new Func.fv() {
			public void invoke() {
				System.out.println("Publish done (1)");
			}
		});
		state.addOnDeletedCallback(new Func.f1v<String>() {
			public void invoke(String tag) {
				System.out.println("Deleted " + tag);
				// The router's delete report ends the session. The socket is closed in the stopped
				// callback.
				services.stop();
			}
		});
		state.addOnPeerDiscoveredCallback(new Func.f1v<Protocol.PeerDiscovery>() {
			public void invoke(Protocol.PeerDiscovery peer) {
				System.out.println("Peer " + peer.eid);
			}
		});
		state.addOnLocationUpdatedCallback(new Func.f1v<Protocol.GpsLocation>() {
			public void invoke(Protocol.GpsLocation location) {
				System.out.println("Location " + location.latitude + ", " + location.longitude);
			}
		});
		services.addOnErrorCallback(new Func.f1v<Throwable>() {
			public void invoke(Throwable cause) {
				System.out.println("Error: " + cause);
			}
		});
		services.addOnStoppedCallback(new Func.fv() {
			public void invoke() {
				System.out.println("Stopped.");
				try {
					// A failure to close is ignored, since the session is already over.
					socket.close();
				} catch (IOException e) {
				}
			}
		});
		
		services.start();
		// The contact header is queued first, ahead of every framed message. main only queues
		// messages and returns; everything after that happens in the callbacks.
		writer.sendContactHeader(AppLibParser.API_MAGIC, AppLibParser.API_V_MAJOR, AppLibParser.API_V_MINOR);
		writer.sendDiscoveryRegistration();
		writer.sendLocationUpdateRegistration();
		writer.sendSubscribe(service);
		
		SCAMPIMessage message = new SCAMPIMessage(appTag, false, 3600);
		for (int i = 5; i < args.length; i++) {
			// The limit of 2 splits at the first '=' only, so "app.note=a=b" gives namespace app,
			// key note and value "a=b". Every value is a String, so it is sent as metadata type 0.
			String[] keyValue = args[i].split("=", 2);
			int dot = keyValue[0].indexOf('.');
			message.putMetadata(keyValue[0].substring(0, dot), keyValue[0].substring(dot + 1), keyValue[1]);
		}
		// The single content item is the UTF-8 bytes of the CONTENT argument. The message is not
		// persistent and has lifetime 3600.
		message.addContent(new BufferContentType(args[4].getBytes("UTF-8")));
		writer.sendPublish(message, service, 1);
	}
}
