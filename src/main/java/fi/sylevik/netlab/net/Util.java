/*
 * Collects unrelated static helpers. Logging prints to a settable stream, filtered by a level
 * where a lower number is more important. The subnet helpers treat an IPv4 address as an unsigned
 * 32-bit value in a long and mask it with a prefix-length mask; the prefix length comes from the
 * local interface that holds the address. The rest convert between bytes and BitSets, hex and
 * Base64.
 */
package fi.sylevik.netlab.net;

import fi.sylevik.netlab.dtn.scampi.applib.impl.util.Utils;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;

/**
 * <p>Static helpers shared by the toolkit: logging, IPv4 subnet arithmetic and byte conversions.</p>
 */
public class Util {

    /**
     * A line is printed when its level is at most logLevel, so the default NORMAL shows ERROR and
     * NORMAL lines only.
     */
    private static final int LOG_ERROR = 0;
    private static final int LOG_NORMAL = 1;
    private static final int LOG_VERBOSE = 2;
    private static final int LOG_DEBUG = 3;

    /**
     * Indexed by level, so the four constants must stay 0 to 3 in this order.
     */
    private static final String[] LEVEL_NAMES = { "ERROR", "NORMAL", "VERBOSE", "DEBUG" };

    /** Stream the log lines are printed to, {@code null} (the default) for none. */
    private static volatile PrintStream logStream = null;

    /** Lines at this level or below are printed. */
    private static volatile int logLevel = LOG_NORMAL;

    public static void setLogStream(final PrintStream stream) {
        logStream = stream;
    }

    public static PrintStream getLogStream() {
        return logStream;
    }

    public static void setLogLevel(final int level) {
        logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void log(final String line, final Object who) { print(LOG_NORMAL, line, who); }
    public static void log_error(final String line) { log_error(line, null); }
    public static void log_error(final String line, final Object who) { print(LOG_ERROR, line, who); }
    public static void log_normal(final String line, final Object who) { print(LOG_NORMAL, line, who); }
    public static void log_verbose(final String line) { log_verbose(line, null); }
    public static void log_verbose(final String line, final Object who) { print(LOG_VERBOSE, line, who); }
    public static void log_debug(final String line) { log_debug(line, null); }
    public static void log_debug(final String line, final Object who) { print(LOG_DEBUG, line, who); }

    /**
     * <p>Prints a line such as <code>1290000000000: NORMAL: [Console] Started console thread.</code>,
     * tagged with the class name of <code>who</code> (or <code>who</code> itself when it is a Class).</p>
     */
    private static void print(final int level, final String line, final Object who) {
        // Read once into a local, so a concurrent setLogStream(null) between the check and println
        // cannot cause a null dereference.
        final PrintStream out = logStream;
        if (out == null || level > logLevel) {
            return;
        }
        String tag = "";
        if (who != null) {
            // Keeps only the text after the last dot. A String gives [String], and a nested class
            // keeps its Outer$Inner form.
            final String name = (who instanceof Class ? (Class<?>) who : who.getClass()).getName();
            tag = "[" + name.substring(name.lastIndexOf('.') + 1) + "] ";
        }
        out.println(System.currentTimeMillis() + ": " + LEVEL_NAMES[level] + ": " + tag + line);
    }

    /**
     * <p>The IPv4 address as an unsigned 32-bit value, e.g. 192.168.0.1 gives 0xC0A80001.</p>
     */
    public static long addressToLong(final InetAddress address) {
        long value = 0;
        for (final byte b : address.getAddress()) {
            // b & 0xFF stops sign extension: byte 0xC0 is -64 and would otherwise fill the upper
            // bits. For 4 bytes, the result stays within 32 bits.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /** <p>Big-endian, the low 32 bits of value.</p> */
    public static void write4Bytes(final byte[] buffer, final int pos, final long value) {
        Utils.write4Bytes(buffer, pos, value);
    }

    public static Inet4Address getSubnetBaseAddress(final Inet4Address address, final short prefixLength)
            throws UnknownHostException {
        return toAddress(addressToLong(address) & subnetMask(prefixLength));
    }

    public static Inet4Address getSubnetBroadcastAddress(final Inet4Address address, final short prefixLength)
            throws UnknownHostException {
        return toAddress(addressToLong(address) | (~subnetMask(prefixLength) & 0xFFFFFFFFL));
    }

    private static long subnetMask(final short prefixLength) {
        // Prefix 24 shifts by 8 and gives 0xFFFFFF00. Prefix 0 shifts by 32, leaving only upper
        // bits, which the AND clears to 0. Prefix 32 keeps all ones.
        return (0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL;
    }

    private static Inet4Address toAddress(final long value) throws UnknownHostException {
        final byte[] bytes = new byte[4];
        write4Bytes(bytes, 0, value);
        // Four bytes always give an Inet4Address, so the cast holds.
        return (Inet4Address) InetAddress.getByAddress(bytes);
    }

    /**
     * <p>The network prefix length of the local interface address equal to <code>address</code>.</p>
     *
     * @throws SocketException if no local interface holds the address.
     */
    public static short getSubnetPrefixLength(final InetAddress address) throws SocketException {
        // getByInetAddress returns null when no interface holds the address, which falls through
        // to the exception.
        final NetworkInterface nif = NetworkInterface.getByInetAddress(address);
        if (nif != null) {
            for (final InterfaceAddress ia : nif.getInterfaceAddresses()) {
                // An interface may list several addresses, including IPv6 ones; only the entry
                // equal to the address supplies the prefix.
                if (ia.getAddress().equals(address)) {
                    return ia.getNetworkPrefixLength();
                }
            }
        }
        throw new SocketException("No local interface holds " + address.getHostAddress() + ".");
    }

    /**
     * <p>Whether the first bits of both addresses are equal, as many as the prefix length of the
     * local interface address <code>local</code>.</p>
     *
     * @throws SocketException if no local interface holds <code>local</code>.
     */
    public static boolean isInSameSubnet(final InetAddress local, final InetAddress remote) throws SocketException {
        final short prefix = getSubnetPrefixLength(local);
        final byte[] a = local.getAddress();
        final byte[] b = remote.getAddress();
        // An IPv4 and an IPv6 address never match.
        if (a.length != b.length) {
            return false;
        }
        for (int bit = 0; bit < prefix; bit++) {
            // Bits are compared from the most significant bit of each byte. Prefix 20 compares
            // bytes 0 and 1 whole and the top 4 bits of byte 2.
            final int mask = 0x80 >>> (bit % 8);
            if ((a[bit / 8] & mask) != (b[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    /**
     * <p>A local port that is free at the time of the call, on <code>bindAddress</code> or, if it
     * is <code>null</code>, on any address. Returns 0 or less when none is found.</p>
     */
    public static int findUnusedEphemeralPort(final InetAddress bindAddress) {
        // Port 0 lets the system choose a free port, and a null address binds every local address.
        // The socket is closed before returning, so another process may take the port before the
        // caller binds it.
        try (ServerSocket ss = new ServerSocket(0, 0, bindAddress)) {
            return ss.getLocalPort();
        } catch (IOException e) {
            log_debug("Failed to find a free port (" + e.getMessage() + ").", Util.class);
            return -1;
        }
    }

    /** <p>The bits as <code>byteCount</code> bytes, bit i in byte i / 8 at bit i % 8.</p> */
    public static byte[] bitSetToBytes(final BitSet bits, final int byteCount) {
        // toByteArray is little-endian and stops at the last set bit. copyOf pads with zeros or
        // cuts to byteCount, dropping any higher bits. Bits 0 and 9 with 3 bytes give 01 02 00.
        return Arrays.copyOf(bits.toByteArray(), byteCount);
    }

    /** <p>The inverse of {@link #bitSetToBytes(BitSet, int)}.</p> */
    public static BitSet bytesToBitset(final byte[] bytes) {
        return BitSet.valueOf(bytes);
    }

    public static String toHexString(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            // & 0xFF keeps the byte unsigned, so -1 prints as ff, always with two digits.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public static String base64_encode(final byte[] bytes, final int offset, final int length)
            throws UnsupportedEncodingException {
        // copyOfRange throws when the range runs past the array. Base64 output is ASCII, so
        // US-ASCII converts it exactly.
        return new String(Base64.getEncoder().encode(Arrays.copyOfRange(bytes, offset, offset + length)), "US-ASCII");
    }

    public static byte[] base64_decode(final String text) throws IOException {
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 (" + e.getMessage() + ")", e);
        }
    }
}
