package fi.sylevik.netlab.net;

import fi.sylevik.netlab.util.BloomFilter;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

public class UtilTest {

    private static Inet4Address v4(String address) throws Exception {
        return (Inet4Address) InetAddress.getByName(address);
    }

    @Test
    public void subnetBaseAndBroadcast() throws Exception {
        Assert.assertEquals(v4("192.168.0.0"), Util.getSubnetBaseAddress(v4("192.168.1.77"), (short) 23));
        Assert.assertEquals(v4("192.168.1.255"), Util.getSubnetBroadcastAddress(v4("192.168.1.77"), (short) 23));
        Assert.assertEquals(v4("10.1.2.3"), Util.getSubnetBroadcastAddress(v4("10.1.2.3"), (short) 32));
        // The address is read as an unsigned big-endian number: 192 = 0xC0, 168 = 0xA8, then 0 and
        // 1.
        Assert.assertEquals(0xC0A80001L, Util.addressToLong(v4("192.168.0.1")));
    }

    @Test
    public void prefixLengthAndSameSubnetUseTheLocalInterface() throws Exception {
        Assert.assertEquals(8, Util.getSubnetPrefixLength(v4("127.0.0.1")));
        Assert.assertTrue(Util.isInSameSubnet(v4("127.0.0.1"), v4("127.255.0.9")));
        Assert.assertFalse(Util.isInSameSubnet(v4("127.0.0.1"), v4("128.0.0.1")));
        // An IPv6 peer gives false rather than an exception.
        Assert.assertFalse(Util.isInSameSubnet(v4("127.0.0.1"), InetAddress.getByName("::1")));
        try {
            Util.isInSameSubnet(v4("127.0.0.2"), v4("127.0.0.1"));
            Assert.fail("127.0.0.2 is held by no local interface");
        } catch (SocketException expected) {
        }
    }

    @Test
    public void bitSetAndBase64RoundTrips() throws Exception {
        BitSet bits = new BitSet();
        bits.set(0);
        bits.set(9);
        bits.set(1021);
        // 128 bytes hold 1024 bits, enough for bit 1021, which falls in the last byte; the result
        // is padded to the full requested length.
        byte[] bytes = Util.bitSetToBytes(bits, 128);
        Assert.assertEquals(128, bytes.length);
        // Bits are packed low bit first: bit 0 makes byte 0 equal 0x01, and bit 9 is bit 1 of byte
        // 1, which gives 0x02.
        Assert.assertEquals("0102", Util.toHexString(Arrays.copyOf(bytes, 2)));
        Assert.assertEquals(bits, Util.bytesToBitset(bytes));

        // This encodes 3 bytes starting at offset 1, so the decode must equal bytes[1..3].
        String b64 = Util.base64_encode(bytes, 1, 3);
        Assert.assertArrayEquals(Arrays.copyOfRange(bytes, 1, 4), Util.base64_decode(b64));
        try {
            Util.base64_decode("not base64!");
            Assert.fail("invalid Base64 decoded");
        } catch (IOException expected) {
        }
    }

    @Test
    public void bloomFilterHasNoFalseNegativesAndSurvivesItsBitSet() throws Exception {
        Random rng = new Random(1);
        BloomFilter filter = new BloomFilter(1024, 7);
        // The fixed seed makes the keys and probes the same on every run, so the false-positive
        // count below is repeatable.
        byte[][] keys = new byte[50][10];
        for (byte[] key : keys) {
            rng.nextBytes(key);
            filter.add(key);
        }
        // The rebuilt filter gets its bits through all three conversions; 128 bytes cover the
        // filter's 1024 bits.
        BloomFilter rebuilt = new BloomFilter(1024, 7,
                Util.bytesToBitset(Util.base64_decode(Util.base64_encode(
                        Util.bitSetToBytes(filter.getBitSet(), 128), 0, 128))));
        for (byte[] key : keys) {
            Assert.assertTrue(filter.contains(key));
            Assert.assertTrue(rebuilt.contains(key));
        }
        // At about 0.02%, about 0.2 hits are expected in 1000 probes, so the limit of 20 leaves a
        // wide margin.
        int hits = 0;
        // Probes are 11 bytes and keys are 10, so no probe can be a key and every hit is a false
        // positive.
        byte[] probe = new byte[11];
        for (int i = 0; i < 1000; i++) {
            rng.nextBytes(probe);
            Assert.assertEquals(filter.contains(probe), rebuilt.contains(probe));
            hits += filter.contains(probe) ? 1 : 0;
        }
        // 50 keys of 7 bits in 1024 leave about 29% of the bits set: about 0.02% false positives.
        Assert.assertTrue("false positives: " + hits, hits < 20);
        // A fresh filter has no bits set, so it contains no key.
        Assert.assertFalse(new BloomFilter(1024, 7).contains(keys[0]));
    }
}
