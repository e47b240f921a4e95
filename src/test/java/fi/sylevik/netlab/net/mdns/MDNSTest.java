/*
 * Checks MDNS message handling in five ways. writeToBuffer and parseMessage round-trip a header
 * and many records. Hand-built wire bytes parse into typed record data. isProbe tells probes from
 * plain queries. discover and MulticastSocketReaderThread send and receive on the multicast group.
 * DNSMessage and DNSResourceRecord are inner classes, so they are created through an MDNS instance
 * with mdns.new. Names are label arrays closed by a null entry. The multicast tests need an
 * interface named lo.
 */
package fi.sylevik.netlab.net.mdns;

import fi.sylevik.netlab.net.DatagramSocketListener;
import fi.sylevik.netlab.net.DatagramSocketThread;
import fi.sylevik.netlab.net.MulticastSocketReaderThread;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class MDNSTest {

    private final MDNS mdns = new MDNS();

    /**
     * parseMessage returns a positive count on success; anything else becomes null, which the
     * tests use to check that input is rejected.
     */
    private MDNS.DNSMessage parse(byte[] buffer, int len) {
        MDNS.DNSMessage msg = mdns.new DNSMessage();
        return mdns.parseMessage(buffer, 0, len, msg) > 0 ? msg : null;
    }

    /**
     * Copies the labels into an array one element longer, leaving a null at the end, the same
     * terminator the parser produces.
     */
    private static String[] name(String... labels) {
        return Arrays.copyOf(labels, labels.length + 1);
    }

    @Test
    public void writtenMessageParsesBackEqual() throws Exception {
        MDNS.DNSMessage q = mdns.getEmptyMessage();
        MDNS.DNSHeader h = q.header;
        // Every header field except TC gets a value other than its default, and Opcode, Z and
        // RCODE get nonzero ones, so a bit misplaced in the flags word shows up.
        h.ID = 0xBEEF;
        h.QR = true;
        h.Opcode = 5;
        h.AA = true;
        h.RD = true;
        h.RA = true;
        h.Z = 5;
        h.RCODE = 3;
        h.QDCOUNT = 1;
        // 300 additional records is more than one byte can count, so this checks the 16-bit count.
        h.ARCOUNT = 300;
        q.queries[0].QNAME = name("_http", "_tcp", "local");
        q.queries[0].QTYPE = 12;
        q.queries[0].QCLASS = 1;
        q.queries[0].QU = true;
        q.additional = new MDNS.DNSResourceRecord[300];
        for (int i = 0; i < 300; i++) {
            MDNS.DNSResourceRecord rr = mdns.new DNSResourceRecord();
            rr.NAME = name("host" + i, "local");
            rr.TYPE = 1;
            rr.CLASS = 1;
            rr.TTL = 120 + i;
            rr.RDATA = new byte[] { 127, 0, 0, (byte) i };
            q.additional[i] = rr;
        }
        // Uncompressed, a record takes at most 29 bytes (15 for the name, 10 for the fixed fields,
        // 4 for the address), about 8.7 kB for 300, well inside 20000.
        byte[] buffer = new byte[20000];
        int len = mdns.writeToBuffer(q, buffer, 0, buffer.length);
        MDNS.DNSMessage p = parse(buffer, len);

        MDNS.DNSHeader ph = p.header;
        // ANCOUNT and NSCOUNT were never set and come back as 0.
        Assert.assertEquals(Arrays.asList(0xBEEF, true, 5, true, false, true, true, 5, 3, 1, 0, 0, 300),
                Arrays.asList(ph.ID, ph.QR, ph.Opcode, ph.AA, ph.TC, ph.RD, ph.RA, ph.Z, ph.RCODE,
                        ph.QDCOUNT, ph.ANCOUNT, ph.NSCOUNT, ph.ARCOUNT));
        Assert.assertEquals("_http", p.queries[0].QNAME[0]);
        Assert.assertNull(p.queries[0].QNAME[3]);
        Assert.assertEquals(Arrays.asList(12, 1, true),
                Arrays.asList(p.queries[0].QTYPE, p.queries[0].QCLASS, p.queries[0].QU));
        MDNS.DNSResourceRecord last = p.additional[299];
        Assert.assertEquals("host299", last.NAME[0]);
        // The TTL is 120 + 299, and the address byte (byte) 299 wraps to 43.
        Assert.assertEquals(419, last.TTL);
        Assert.assertEquals(InetAddress.getByName("127.0.0.43"), ((MDNS.ARR) last.RDATA_).ADDRESS);
    }

    /** Writes a label sequence, or a compression pointer for a label given as a number. */
    private static void put(ByteArrayOutputStream out, Object... parts) throws Exception {
        for (Object part : parts) {
            if (part instanceof String) {
                // A string goes out as one length byte followed by its bytes; nothing closes the
                // name, so callers write the 0 themselves.
                out.write(((String) part).length());
                out.write(((String) part).getBytes("UTF-8"));
            } else {
                // A number goes out as two big-endian bytes, so a 32-bit value such as the TTL is
                // passed as two numbers, high half first.
                int value = (Integer) part;
                out.write(value >> 8);
                out.write(value);
            }
        }
    }

    /** Type, class, TTL 4500 and the RDATA length. */
    private static void fixed(ByteArrayOutputStream out, int type, int cls, int rdlength) throws Exception {
        // These are ten bytes: two each for type and class, four for the TTL given as the pair 0
        // and 4500, and two for the RDATA length.
        put(out, type, cls, 0, 4500, rdlength);
    }

    @Test
    public void responseRecordsParse() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header has ID 0 and flags 0x8400 (a response with the authoritative bit set),
        // followed by counts of no questions, two answers, no authority records and two additional
        // records.
        put(out, 0, 0x8400, 0, 2, 0, 2);
        put(out, "_http", "_tcp", "local");                 // at 12
        out.write(0);
        // The PTR record's RDATA is 9 bytes: "My Web" with its length byte makes 7, plus a 2-byte
        // pointer.
        fixed(out, 12, 1, 9);
        // 0xC00C points back to offset 12, so the target reads My Web._http._tcp.local.
        put(out, "My Web", 0xC00C);                         // at 40
        // The TXT record's owner name is a pointer to offset 40 (0x28), where the PTR target
        // starts.
        put(out, 0xC028);
        // Class 0x8001 has the top bit set, which the parser reads as the cache-flush flag,
        // leaving class 1.
        fixed(out, 16, 0x8001, 10);
        // One TXT string: the length byte 9 plus nine characters make the 10 bytes declared.
        put(out, "path=/abc");
        put(out, 0xC028);
        // The SRV RDATA is 18 bytes: 6 for priority, weight and port, and 12 for host.local with
        // its terminator. It starts at offset 83, so the target begins at 83 + 6 = 89 = 0x59.
        fixed(out, 33, 0x8001, 18);
        put(out, 0, 0, 8080, "host", "local");              // target at 89
        out.write(0);
        // The A record's owner name points to the SRV target at offset 89.
        put(out, 0xC059);
        fixed(out, 1, 0x8001, 4);
        out.write(new byte[] { 127, 0, 0, 1 });
        byte[] bytes = out.toByteArray();

        MDNS.DNSMessage msg = parse(bytes, bytes.length);
        // A pointer inside the RDATA is followed too, and PTRDNAME comes out as a dotted string
        // ending in a dot.
        Assert.assertEquals("My Web._http._tcp.local.", ((MDNS.PTRRR) msg.answer[0].RDATA_).PTRDNAME);
        // The owner name given as a pointer expands into the four labels plus the null terminator.
        Assert.assertEquals(Arrays.asList("My Web", "_http", "_tcp", "local", null),
                Arrays.asList(msg.answer[1].NAME).subList(0, 5));
        Assert.assertTrue(msg.answer[1].flush_cache);
        Assert.assertEquals(1, msg.answer[1].CLASS);
        // TXT_DATA keeps the RDATA bytes as they are, so the string's length byte 9 appears as a
        // tab.
        Assert.assertEquals("\tpath=/abc", ((MDNS.TXTRR) msg.answer[1].RDATA_).TXT_DATA);
        MDNS.SRVRR srv = (MDNS.SRVRR) msg.additional[0].RDATA_;
        Assert.assertEquals(Arrays.asList(0, 0, 8080, "host.local."),
                Arrays.asList(srv.priority, srv.weight, srv.port, srv.target));
        Assert.assertEquals("host", msg.additional[1].NAME[0]);
        Assert.assertEquals(InetAddress.getByName("127.0.0.1"), ((MDNS.ARR) msg.additional[1].RDATA_).ADDRESS);

        byte[] malformed = bytes.clone();
        // Offset 12 is the length byte of "_http". 0x45 has top bits 01, so it is neither a plain
        // length (top bits 00) nor a pointer (top bits 11), and the whole parse fails.
        malformed[12] = 0x45;
        Assert.assertNull(parse(malformed, malformed.length));
        // Offsets 47 and 48 hold the PTR target's pointer 0xC00C. A pointer that leads ahead of
        // its own position makes the whole parse fail.
        byte[] forward = bytes.clone();
        forward[48] = 0x59;   // the PTR target's pointer, now to the SRV target behind it
        Assert.assertNull(parse(forward, forward.length));

        // an IPv4-mapped AAAA record stays IPv6; an A record holding ::1 has no address
        out.reset();
        // The second message has two answers: an AAAA record named host.local at offset 12, and an
        // A record whose name points back to it.
        put(out, 0, 0x8400, 0, 2, 0, 0);
        put(out, "host", "local");
        out.write(0);
        // These 16 bytes form ::ffff:127.0.0.1. InetAddress.getByAddress would turn them into an
        // Inet4Address with 4 bytes, so comparing all 16 shows that the parser keeps an IPv6
        // address.
        byte[] mapped = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, 127, 0, 0, 1 };
        fixed(out, 28, 1, 16);
        out.write(mapped);
        put(out, 0xC00C);
        // An A record carrying 16 bytes of RDATA is left with RDATA_ null, since an A address is 4
        // bytes.
        fixed(out, 1, 1, 16);
        out.write(InetAddress.getByName("::1").getAddress());
        bytes = out.toByteArray();
        msg = parse(bytes, bytes.length);
        Assert.assertArrayEquals(mapped, ((MDNS.AAAARR) msg.answer[0].RDATA_).ADDRESS.getAddress());
        Assert.assertNull(msg.answer[1].RDATA_);
    }

    @Test
    public void probeIsAQueryWithAnAuthorityRecordOfTheSameName() throws Exception {
        MDNS.DNSMessage q = mdns.getEmptyMessage();
        q.header.QDCOUNT = 1;
        q.queries[0].QNAME = name("host", "local");
        // One question and no authority record do not make a probe.
        Assert.assertFalse(mdns.isProbe(q));
        q.header.NSCOUNT = 1;
        // NSCOUNT and the authority array are set together, and the authority record whose name
        // matches the question is what makes the message a probe.
        q.authority = new MDNS.DNSResourceRecord[] { mdns.new DNSResourceRecord() };
        q.authority[0].NAME = name("host", "local");
        Assert.assertTrue(mdns.isProbe(q));
        // One extra label makes the names unequal and isProbe false, so the whole label sequence
        // is compared, not just a prefix.
        q.authority[0].NAME = name("host", "local", "x");
        Assert.assertFalse(mdns.isProbe(q));
    }

    private static MulticastSocket joinOnLoopback(int port) throws Exception {
        MulticastSocket socket = new MulticastSocket(port);
        socket.joinGroup(new InetSocketAddress("224.0.0.251", port), NetworkInterface.getByName("lo"));
        socket.setSoTimeout(5000);
        return socket;
    }

    @Test
    public void discoverSendsThePtrQueryToTheGroup() throws Exception {
        MulticastSocket receiver = joinOnLoopback(MDNS.kMulticastPort);
        // With this shorter timeout, a lost query costs one second before the loop gives up.
        receiver.setSoTimeout(1000);
        MDNS node = new MDNS(InetAddress.getByName("127.0.0.1"), "node");
        // many queries, so that some fall due in the same millisecond
        List<String> asked = new ArrayList<String>();
        // Each discover call schedules a query; the sleep lets them come due, and the loop below
        // then calls run once per expected datagram and reads one packet each time.
        for (int i = 0; i < 40; i++) {
            asked.add("_s" + i + "._tcp.local");
            node.discover(asked.get(i));
        }
        Thread.sleep(150);
        List<String> seen = new ArrayList<String>();
        byte[] buffer = new byte[1024];
        try {
            for (int i = 0; i < asked.size(); i++) {
                node.run();
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                receiver.receive(packet);
                MDNS.DNSMessage msg = parse(buffer, packet.getLength());
                // Each datagram must be a PTR query (QR false, type 12) with exactly one question.
                Assert.assertFalse(msg.header.QR);
                Assert.assertEquals(1, msg.header.QDCOUNT);
                Assert.assertEquals(12, msg.queries[0].QTYPE);
                StringBuilder name = new StringBuilder();
                // Joins the labels up to the null terminator into the dotted form used in asked.
                for (int j = 0; msg.queries[0].QNAME[j] != null; j++) {
                    name.append(j > 0 ? "." : "").append(msg.queries[0].QNAME[j]);
                }
                seen.add(name.toString());
            }
        } catch (SocketTimeoutException lost) {
            // a query never came; the comparison below shows which
        } finally {
            receiver.close();
        }
        // Arrival order is not fixed, so both lists are sorted; a missing or repeated name makes
        // them differ.
        Collections.sort(asked);
        Collections.sort(seen);
        Assert.assertEquals(asked, seen);
    }

    @Test
    public void multicastReaderHandsGroupDatagramsToItsListener() throws Exception {
        // Binds an ephemeral port on loopback and releases it, to get a port number for the
        // reader.
        DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        int port = free.getLocalPort();
        free.close();
        NetworkInterface lo = NetworkInterface.getByName("lo");
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        MulticastSocketReaderThread reader = new MulticastSocketReaderThread(InetAddress.getByName("224.0.0.251"), port, lo);
        reader.addListener(new DatagramSocketListener() {
            public void gotPacket(DatagramSocketThread thread, DatagramPacket p) {
                // Only the packet's payload window is read: from its offset, for its length,
                // within the shared buffer.
                received.add(new String(p.getData(), p.getOffset(), p.getLength()));
            }
            public void error(DatagramSocketThread thread, String message) {
                // Errors go into the same queue, so a failure shows in the assertion below rather
                // than passing silently.
                received.add("error " + message);
            }
        });
        // The reader runs on its own thread until stop is called.
        new Thread(reader).start();
        MulticastSocket sender = new MulticastSocket();
        // The datagram is sent on lo, the interface on which the reader joined the group.
        sender.setNetworkInterface(lo);
        sender.send(new DatagramPacket("hello".getBytes(), 5, InetAddress.getByName("224.0.0.251"), port));
        sender.close();
        // poll returns null after 5 seconds without a packet, which fails the equality.
        Assert.assertEquals("hello", received.poll(5, TimeUnit.SECONDS));
        reader.stop();

        try {
            // The constructor throws for a non-multicast address, and the message prefix is
            // checked.
            new MulticastSocketReaderThread(InetAddress.getByName("127.0.0.1"), port, lo);
            Assert.fail("joined a unicast address");
        } catch (Exception expected) {
            Assert.assertTrue(expected.getMessage().startsWith("Not a multicast address"));
        }
    }
}
