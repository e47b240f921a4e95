/*
 * Tests four logging classes. AsyncLogger's line format and level filter are checked first. Logger
 * must use its DateFormat from one thread at a time. LogFileOutputStream's rotation and boot log,
 * and OutputStreamExploder's fan-out to several streams, follow. AsyncLogger writes from its own
 * thread, so the first test polls the captured output until the expected lines appear; the Logger
 * test counts overlapping calls inside a DateFormat subclass. Both loggers are stopped after use,
 * and the file test writes into a JUnit temporary folder.
 */
package fi.sylevik.netlab.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void asyncLoggerWritesPrefixedLinesAtItsLevel() throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The level starts above DEBUG, so the first debug call writes nothing.
        AsyncLogger logger = new AsyncLogger(new PrintStream(bout, true), true, 10);
        logger.log_debug("tag", "hidden");
        // A message with a line break becomes two lines, each with the full prefix.
        logger.log_normal("tag", "one\ntwo");
        logger.setLogLevel(AsyncLogger.LogLevel.DEBUG);
        logger.log_debug("tag", "three");
        String[] lines = null;
        // Output comes from another thread, so this waits up to 100 × 20 ms = 2 s for three lines;
        // if they never arrive, the length check below fails.
        for (int i = 0; i < 100 && (lines == null || lines.length < 3); i++) {
            Thread.sleep(20);
            lines = bout.toString("UTF-8").split("\n");
        }
        logger.stop();
        Assert.assertEquals(3, lines.length);
        // The level tags are padded to one width of 10 characters: "<NORMAL>" with two spaces and
        // "<DEBUG>" with three. Whatever comes before ": " is not checked.
        Assert.assertTrue(lines[0], lines[0].endsWith(": <NORMAL>  [tag] one"));
        Assert.assertTrue(lines[1], lines[1].endsWith(": <NORMAL>  [tag] two"));
        Assert.assertTrue(lines[2], lines[2].endsWith(": <DEBUG>   [tag] three"));
    }

    @Test
    public void loggerFormatsOneTimestampAtATime() throws Exception {
        final AtomicInteger overlaps = new AtomicInteger();
        // Counts calls that overlap, holding each call for a millisecond.
        DateFormat watched = new SimpleDateFormat("HH:mm:ss.SSS") {
            // Set while a call is inside format; a call that finds it already set counts as an
            // overlap.
            private final AtomicBoolean busy = new AtomicBoolean();

            @Override
            public StringBuffer format(Date date, StringBuffer to, FieldPosition position) {
                if (!busy.compareAndSet(false, true)) {
                    overlaps.incrementAndGet();
                }
                // Holding each call for 1 ms widens the window in which a second thread could
                // enter; busy is cleared before the real formatting runs.
                LockSupport.parkNanos(1000000);
                busy.set(false);
                // DateFormat.format(Date) delegates to this three-argument method, so the logger's
                // calls pass through here.
                return super.format(date, to, position);
            }
        };
        final Logger logger = new Logger(new PrintStream(new ByteArrayOutputStream(), true), watched);
        Thread[] threads = new Thread[4];
        // Four threads log 20 lines each, 80 timestamps in all; any two formatted at once add to
        // overlaps.
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 20; i++) {
                    logger.log_normal("tag", "line " + i);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        logger.stop();
        Assert.assertEquals(0, overlaps.get());
    }

    @Test
    public void logFilesRotateAndKeepTheBootLog() throws Exception {
        File dir = folder.getRoot();
        // Each write below is 15 bytes, 90 bytes in all.
        LogFileOutputStream out = new LogFileOutputStream("log-", ".txt", dir, 2, 10, true, true);
        for (int i = 0; i < 6; i++) {
            out.write(("line " + i + " of text\n").getBytes("UTF-8"));
        }
        out.flush();
        File[] files = dir.listFiles();
        // Six writes end in exactly three files: one boot log and two named log-*.txt.
        Assert.assertEquals(3, files.length);
        int boot = 0;
        for (File f : files) {
            if (f.getName().startsWith("boot-log-")) {
                boot++;
                // The boot log holds only the text of the first line, without its line end.
                Assert.assertEquals("line 0 of text", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
            } else {
                Assert.assertTrue(f.getName(), f.getName().startsWith("log-") && f.getName().endsWith(".txt"));
            }
        }
        Assert.assertEquals(1, boot);
    }

    @Test
    public void exploderFansOutAndDropsAFailingStream() throws Exception {
        final int[] failingWrites = { 0 };
        // OutputStream's default write(byte[]) calls write(int) once per byte, so this stream
        // fails on the first of the three bytes and counts a single attempt.
        OutputStream failing = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                failingWrites[0]++;
                throw new IOException("broken");
            }
        };
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        OutputStreamExploder exploder = new OutputStreamExploder();
        exploder.addOutputStream(a);
        exploder.addOutputStream(failing);
        exploder.addOutputStream(b);
        // a is added a second time, yet its content is "abc", not "abcabc": the same stream
        // receives each write once.
        exploder.addOutputStream(a);
        // Behind a buffer, c sees the bytes only once the exploder's flush reaches it.
        exploder.addOutputStream(new BufferedOutputStream(c));
        exploder.write("abc".getBytes("UTF-8"));
        Assert.assertEquals("abc", a.toString("UTF-8"));
        // b comes after the failing stream and still receives the data.
        Assert.assertEquals("abc", b.toString("UTF-8"));
        Assert.assertEquals(1, failingWrites[0]);
        exploder.flush();
        Assert.assertEquals("abc", c.toString("UTF-8"));
    }
}
