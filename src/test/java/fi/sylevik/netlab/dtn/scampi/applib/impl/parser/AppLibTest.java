/*
 * Checks the writer byte by byte and the parser event by event. written() runs a real writer over
 * an in-memory stream and trims a trailing keepalive, so each test sees exactly what its sends
 * produced. parse() runs a parser over prepared bytes until it stops and collects every callback
 * in a queue, including the error that ends it. The parser test reuses the writer's own publish
 * output as router input, since a delivered message arrives as the same messages.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.parser;

import fi.sylevik.netlab.dtn.scampi.applib.SCAMPIMessage;
import fi.sylevik.netlab.dtn.scampi.applib.impl.message.BufferContentType;
import fi.sylevik.netlab.dtn.scampi.applib.impl.writer.AppLibWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class AppLibTest {

    /**
     * Lets a lambda queue sends that may throw checked exceptions.
     */
    interface Sends {
        void to(AppLibWriter writer) throws Exception;
    }

    /** What the writer writes for the given sends, up to the keepalive queued after them. */
    private static byte[] written(Sends sends) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        AppLibWriter writer = new AppLibWriter(10, new DataOutputStream(bout));
        writer.start();
        sends.to(writer);
        // Queued after the sends, so when its bytes appear, all earlier sends have been written.
        writer.sendKeepalive();
        byte[] bytes = bout.toByteArray();
        // Polls every 20 ms, for about 2 seconds at most, until the output ends with the
        // keepalive: at least 8 bytes, with a last byte of 190, the low byte of its type. This
        // relies on the writer sending queued tasks in order.
        for (int i = 0; i < 100 && !(bytes.length >= 8 && bytes[bytes.length - 1] == (byte) 190); i++) {
            Thread.sleep(20);
            bytes = bout.toByteArray();
        }
        writer.stop();
        // Drops the 8 keepalive bytes, leaving only the output of the sends.
        return Arrays.copyOf(bytes, bytes.length - 8);
    }

    private static SCAMPIMessage message() {
        SCAMPIMessage message = new SCAMPIMessage("note", true, 3600L);
        message.putMetadata("app", "title", "Hi");
        message.putMetadata("app", "count", 5L);
        message.putMetadata("app", "ratio", 0.5);
        // An Integer is none of the three metadata value types. Both the expected bytes and the
        // parsed metadata lack this entry, so the writer leaves it out.
        message.putMetadata("app", "skipped", 1);
        message.addContent(new BufferContentType(new byte[] { 1, 2, 3 }));
        return message;
    }

    private static String string(DataInputStream in) throws Exception {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    /**
     * For payloads without a length prefix, such as the subscribe and delete names.
     */
    private static String rest(DataInputStream in, int length) throws Exception {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    @Test
    public void writerFramesEachMessage() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(written(writer -> {
            writer.sendContactHeader(AppLibParser.API_MAGIC, 4, 0);
            writer.sendSubscribe("news");
            writer.sendPublish(message(), "news", 7);
            writer.sendDelete("note");
        })));
        Assert.assertEquals(AppLibParser.API_MAGIC, in.readLong());
        Assert.assertEquals(4, in.readInt());
        Assert.assertEquals(0, in.readInt());

        // A subscribe frame is 12 bytes: 8 for length and type 100, then the 4 name bytes with no
        // prefix.
        Assert.assertEquals(Arrays.asList(12, 100, "news"), Arrays.asList(in.readInt(), in.readInt(), rest(in, 4)));

        // The publish start is 37 bytes: 8 for the frame, two prefixed strings of 8 bytes each,
        // the 4-byte publish id 7, a 1-byte flag and an 8-byte lifetime.
        Assert.assertEquals(Arrays.asList(37, 105, "news", "note", 7, true, 3600L),
                Arrays.asList(in.readInt(), in.readInt(), string(in), string(in), in.readInt(), in.readBoolean(), in.readLong()));
        // The metadata length is read first and checked only after all entries have been read.
        int length = in.readInt();
        Assert.assertEquals(110, in.readInt());
        Assert.assertEquals("app", string(in));
        Assert.assertEquals(Arrays.asList("title", 0, "Hi", "count", 1, 5L, "ratio", 2, 0.5),
                Arrays.asList(string(in), in.readInt(), string(in), string(in), in.readInt(), in.readLong(),
                        string(in), in.readInt(), in.readDouble()));
        // The sum is 8 for the frame and 7 for "app", then for each entry a prefixed key, a 4-byte
        // type and the value: 19 for title and 21 each for count and ratio, 76 in all.
        Assert.assertEquals(8 + 4 + 3 + 4 + 5 + 4 + 4 + 2 + 4 + 5 + 4 + 8 + 4 + 5 + 4 + 8, length);
        // The content frame is 11 bytes, 8 plus the three data bytes. The end message, type 106,
        // is a frame with no payload.
        Assert.assertEquals(Arrays.asList(11, 111, 1, 2, 3), Arrays.asList(in.readInt(), in.readInt(),
                (int) in.readByte(), (int) in.readByte(), (int) in.readByte()));
        Assert.assertEquals(Arrays.asList(8, 106), Arrays.asList(in.readInt(), in.readInt()));

        // A delete is type 150 followed by the app tag with no prefix.
        Assert.assertEquals(Arrays.asList(12, 150, "note"), Arrays.asList(in.readInt(), in.readInt(), rest(in, 4)));
        // Nothing may follow the delete, once the keepalive has been trimmed.
        Assert.assertEquals(0, in.available());
    }

    @Test
    public void writerRefusesAfterStopAndEmptyNames() throws Exception {
        AppLibWriter writer = new AppLibWriter(10, new DataOutputStream(new ByteArrayOutputStream()));
        try {
            // An empty service name is refused at once, even before start().
            writer.sendSubscribe("");
            Assert.fail("subscribed to an empty service");
        } catch (IllegalArgumentException expected) {
        }
        writer.start();
        writer.stop();
        try {
            // After stop(), a send throws WriterStoppedException instead of queueing.
            writer.sendDelete("note");
            Assert.fail("sent after stop");
        } catch (AppLibWriter.WriterStoppedException expected) {
        }
    }

    @Test
    public void writerReportsAFailedMetadataWrite() throws Exception {
        // Fails the first write after the 37-byte publish start, which is the metadata message.
        OutputStream failsOnce = new OutputStream() {
            private int count;

            @Override
            public void write(int b) throws IOException {
                // DataOutputStream passes array writes on through OutputStream's default
                // write(byte[], int, int), which calls write(int) once per byte, so count is a
                // byte count.
                if (++count == 38) {
                    throw new IOException("metadata lost");
                }
            }
        };
        BlockingQueue<Object> errors = new LinkedBlockingQueue<Object>();
        AppLibWriter writer = new AppLibWriter(10, new DataOutputStream(failsOnce));
        writer.addOnErrorCallback(cause -> errors.add(cause.getMessage()));
        writer.start();
        writer.sendPublish(message(), "news", 7);
        // The failure happens on the writer's thread, so the test waits up to 5 seconds for its
        // message.
        Assert.assertEquals("metadata lost", errors.poll(5, TimeUnit.SECONDS));
        writer.stop();
    }

    private static byte[] routerHeader(long magic, String eid) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        out.writeLong(magic);
        out.writeInt(4);
        out.writeInt(0);
        // writeBytes writes one byte per char, so this length equals the byte count only for ASCII
        // EIDs like the ones used here.
        out.writeInt(eid.length());
        out.writeBytes(eid);
        return bout.toByteArray();
    }

    private static byte[] frame(int type, byte[] data) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        // The same framing the writer uses: the length includes the 8 header bytes.
        out.writeInt(8 + data.length);
        out.writeInt(type);
        out.write(data);
        return bout.toByteArray();
    }

    private static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            bout.write(part);
        }
        return bout.toByteArray();
    }

    /** Runs a parser over the bytes to their end and returns what its callbacks saw. */
    private static BlockingQueue<Object> parse(byte[] input) throws Exception {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        final ParserState state = new ParserState();
        // Each callback turns its event into a comparable string or list, queued in the order the
        // parser fires them.
        state.addOnConnectedCallback(eid -> events.add("connected " + eid));
        state.addOnAllMessageReceivedCallback((service, message) -> events.add(Arrays.asList(service, message)));
        state.addOnPublishDoneCallback(7, () -> events.add("done 7"));
        state.addOnDeletedCallback(tag -> events.add("deleted " + tag));
        state.addOnPeerDiscoveredCallback(peer -> events.add("peer " + peer.eid));
        // The final part checks that state.location already holds the location when the callback
        // runs.
        state.addOnLocationUpdatedCallback(location -> events.add(
                "location " + location.latitude + " " + location.longitude + " " + (state.location == location)));
        AppLibParser parser = new AppLibParser(state, new ByteArrayInputStream(input));
        // Errors are queued as Throwables. End of input arrives this way too, as an EOFException.
        parser.addOnErrorCallback(events::add);
        CountDownLatch stopped = new CountDownLatch(1);
        parser.addOnStoppedCallback(stopped::countDown);
        parser.start();
        // The parser stops on its own at the end of the input; the latch waits up to 5 seconds for
        // that.
        Assert.assertTrue(stopped.await(5, TimeUnit.SECONDS));
        return events;
    }

    @Test
    public void parserFiresTheRouterCallbacks() throws Exception {
        ByteArrayOutputStream location = new ByteArrayOutputStream();
        new DataOutputStream(location).writeDouble(60.25);
        new DataOutputStream(location).writeDouble(-24.5);
        // The input is the router header, then the writer's publish bytes acting as a delivery on
        // "news", then one frame for each remaining callback type. Publish done carries id 7 as a
        // big-endian int.
        BlockingQueue<Object> events = parse(concat(routerHeader(AppLibParser.API_MAGIC, "dtn://router/"),
                written(writer -> writer.sendPublish(message(), "news", 7)),
                frame(120, new byte[] { 0, 0, 0, 7 }),
                frame(155, "note".getBytes("UTF-8")),
                frame(162, "dtn://peer/".getBytes("UTF-8")),
                frame(172, location.toByteArray())));

        Assert.assertEquals("connected dtn://router/", events.poll());
        @SuppressWarnings("unchecked")
        java.util.List<Object> received = (java.util.List<Object>) events.poll();
        Assert.assertEquals("news", received.get(0));
        SCAMPIMessage message = (SCAMPIMessage) received.get(1);
        Assert.assertEquals(Arrays.asList("note", true, 3600L),
                Arrays.asList(message.getAppTag(), message.isPersistent(), message.getLifetime()));
        // The Integer entry is missing, and the order of the puts is kept.
        Assert.assertEquals("{app={title=Hi, count=5, ratio=0.5}}", message.getMetadata().toString());
        Assert.assertEquals(5L, message.getMetadata().get("app").get("count"));
        Assert.assertEquals(1, message.getContent().size());
        Assert.assertArrayEquals(new byte[] { 1, 2, 3 }, ((BufferContentType) message.getContent().get(0)).getData());
        Assert.assertEquals("done 7", events.poll());
        Assert.assertEquals("deleted note", events.poll());
        Assert.assertEquals("peer dtn://peer/", events.poll());
        Assert.assertEquals("location 60.25 -24.5 true", events.poll());
        // End of input is reported through the error callback as an EOFException, and nothing
        // follows it.
        Assert.assertTrue(events.poll() instanceof java.io.EOFException);
        Assert.assertTrue(events.isEmpty());
    }

    @Test
    public void parserEndsThroughItsErrorCallback() throws Exception {
        byte[] header = routerHeader(AppLibParser.API_MAGIC, "r");
        ByteArrayOutputStream longEid = new ByteArrayOutputStream();
        new DataOutputStream(longEid).writeLong(AppLibParser.API_MAGIC);
        new DataOutputStream(longEid).writeInt(4);
        new DataOutputStream(longEid).writeInt(0);
        // Only the length follows the version. The result is a ParsingException rather than EOF,
        // so the length is checked before any EID byte is read.
        new DataOutputStream(longEid).writeInt(AppLibParser.MAX_EID_LENGTH + 1);
        byte[] tooLong = new byte[8];
        tooLong[1] = 0x07;   // 0x0007D001 = MAX_MSG_LENGTH + 1
        tooLong[2] = (byte) 0xD0;
        tooLong[3] = 0x01;

        // Each case ends the parser with the given exception class: a wrong magic, an EID that is
        // too long, a frame that is too long, unknown type 999, a 2-byte publish done, and a
        // publish start whose service length is negative.
        Object[][] cases = {
            { routerHeader(1L, "r"), AppLibParser.ProtocolException.class },
            { longEid.toByteArray(), AppLibParser.ParsingException.class },
            { concat(header, tooLong), AppLibParser.ParsingException.class },
            { concat(header, frame(999, new byte[0])), AppLibParser.ProtocolException.class },
            { concat(header, frame(120, new byte[2])), AppLibParser.ParsingException.class },
            { concat(header, frame(105, new byte[] { (byte) 0xFF, 0, 0, 0 })), AppLibParser.ParsingException.class },
        };
        for (Object[] c : cases) {
            BlockingQueue<Object> events = parse((byte[]) c[0]);
            Object last = null;
            for (Object event : events) {
                last = event;
            }
            // Only the last event is compared, because a valid header still produces a connected
            // event first.
            Assert.assertEquals((Class<?>) c[1], last.getClass());
        }
    }
}
