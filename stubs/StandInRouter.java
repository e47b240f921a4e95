/*
 * Stand-in for the router daemon (dtnd) that an application reaches through the applib in
 * fi.sylevik.netlab.dtn.scampi.applib. The real router is a separate program that cannot be had
 * here; this one does the part of its work that the applib talks to, over the same framed binary
 * messages.
 *
 * It listens on a loopback TCP port and, for each connection: reads the application's contact
 * header and answers with its own (AppLibParser's magic, version 4.0 and the EID given below);
 * keeps the connection's subscriptions; relays each published message, its frames from start to
 * end as received, to every connection subscribed to its service, now or when it subscribes later,
 * until its app tag is deleted; answers the publisher with publish done; on a delete drops the
 * messages with that app tag and answers deleted; answers a peer discovery registration with one
 * peer discovered for each peer EID given below, and a location update registration with the
 * location given below (it stands in for a GPS); logs map tile registrations, cancellations and
 * keepalives.
 *
 * Usage: java stubs/StandInRouter.java PORT EID LATITUDE LONGITUDE [PEER_EID ...]
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInRouter {

    /** AppLibParser.API_MAGIC. */
    static final long API_MAGIC = 143627565716882488L;

    static String eid;
    static double latitude;
    static double longitude;
    static List<String> peers;

    /** Published messages not yet deleted; also guards relaying against subscribing. */
    static final List<Stored> stored = new ArrayList<Stored>();
    static final List<Connection> connections = new CopyOnWriteArrayList<Connection>();

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("Usage: java stubs/StandInRouter.java PORT EID LATITUDE LONGITUDE [PEER_EID ...]");
            System.exit(2);
        }
        eid = args[1];
        latitude = Double.parseDouble(args[2]);
        longitude = Double.parseDouble(args[3]);
        peers = Arrays.asList(args).subList(4, args.length);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        log("Router " + eid + " listening on " + server.getLocalSocketAddress());
        while (true) {
            new Thread(new Connection(server.accept())).start();
        }
    }

    static void log(String line) {
        System.out.println("[router] " + line);
    }

    /** A message as the length, type and data fields that frame it. */
    static byte[] frame(int type, byte[] data) {
        return ByteBuffer.allocate(8 + data.length).putInt(8 + data.length).putInt(type).put(data).array();
    }

    static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static final class Stored {
        final String service;
        final String appTag;
        final byte[] frames;

        Stored(String service, String appTag, byte[] frames) {
            this.service = service;
            this.appTag = appTag;
            this.frames = frames;
        }
    }

    static final class Connection implements Runnable {
        final Socket socket;
        final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
        final String name;
        DataOutputStream out;

        Connection(Socket socket) {
            this.socket = socket;
            this.name = "app " + socket.getRemoteSocketAddress();
        }

        synchronized void send(byte[] bytes) throws IOException {
            out.write(bytes);
            out.flush();
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(socket.getOutputStream());
                long magic = in.readLong();
                int major = in.readInt();
                int minor = in.readInt();
                log(name + ": contact header, magic " + Long.toHexString(magic) + ", version " + major + "." + minor);
                byte[] eidBytes = eid.getBytes(StandardCharsets.UTF_8);
                send(ByteBuffer.allocate(20 + eidBytes.length).putLong(API_MAGIC).putInt(4).putInt(0)
                        .putInt(eidBytes.length).put(eidBytes).array());
                connections.add(this);

                ByteArrayOutputStream publish = new ByteArrayOutputStream();
                String service = null;
                String appTag = null;
                int publishId = 0;
                while (true) {
                    int length = in.readInt();
                    int type = in.readInt();
                    byte[] data = new byte[length - 8];
                    in.readFully(data);
                    DataInputStream fields = new DataInputStream(new ByteArrayInputStream(data));
                    String text = new String(data, StandardCharsets.UTF_8);
                    switch (type) {
                    case 100:
                        log(name + ": subscribe " + text);
                        synchronized (stored) {
                            subscriptions.add(text);
                            for (Stored m : stored) {
                                if (m.service.equals(text)) {
                                    send(m.frames);
                                }
                            }
                        }
                        break;
                    case 105:
                        publish.reset();
                        service = readString(fields);
                        appTag = readString(fields);
                        publishId = fields.readInt();
                        publish.write(frame(type, data));
                        break;
                    case 110:
                    case 111:
                        publish.write(frame(type, data));
                        break;
                    case 106:
                        publish.write(frame(type, data));
                        Stored message = new Stored(service, appTag, publish.toByteArray());
                        log(name + ": published " + appTag + " on " + service + " (" + message.frames.length + " bytes)");
                        synchronized (stored) {
                            stored.add(message);
                            for (Connection c : connections) {
                                if (c.subscriptions.contains(service)) {
                                    try {
                                        c.send(message.frames);
                                    } catch (IOException e) {
                                        log(c.name + ": relay failed (" + e + ")");
                                    }
                                }
                            }
                        }
                        send(frame(120, ByteBuffer.allocate(4).putInt(publishId).array()));
                        break;
                    case 150:
                        log(name + ": delete " + text);
                        synchronized (stored) {
                            stored.removeIf(m -> m.appTag.equals(text));
                        }
                        send(frame(155, data));
                        break;
                    case 160:
                        log(name + ": peer discovery registration");
                        for (String peer : peers) {
                            send(frame(162, peer.getBytes(StandardCharsets.UTF_8)));
                        }
                        break;
                    case 170:
                        log(name + ": location update registration");
                        send(frame(172, ByteBuffer.allocate(16).putDouble(latitude).putDouble(longitude).array()));
                        break;
                    case 161:
                        log(name + ": peer discovery cancellation");
                        break;
                    case 171:
                        log(name + ": location update cancellation");
                        break;
                    case 180:
                        log(name + ": map tile update registration");
                        break;
                    case 190:
                        log(name + ": keepalive");
                        break;
                    default:
                        log(name + ": unknown message type " + type + " (" + data.length + " bytes)");
                    }
                }
            } catch (IOException e) {
                log(name + ": connection closed (" + e + ")");
            } finally {
                connections.remove(this);
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
