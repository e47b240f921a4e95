/*
 * Adds five random 10-byte keys to a Bloom filter, checks that each is reported present, and
 * measures false positives over 1000 random probes. The filter's bits are then serialized,
 * Base64-encoded, decoded and rebuilt into a second filter, which repeats both checks to show the
 * round trip kept the bits.
 */
package fi.sylevik.netlab.net.testing;

import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.BloomFilter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;
import java.util.Random;

/**
 Simple tests for the BloomFilter implementation.
 See BloomFilter for implementation details.
 
 Usage:
 java BloomFilterTester
*/

public class BloomFilterTester
{
	public static void main(String[] args)
	{
		final int k = 1024;
		final int numHashes = 7;
		// The same size and hash count are passed again when bf2 is built, so the decoded bits are
		// read with the same settings as the original.
		BloomFilter bf = new BloomFilter(k, numHashes);

		// Let's start off with some key-testing.

		Random rng = new Random();

		// Random is unseeded, so the keys and the measured rate differ from run to run.
		byte[] v1 = new byte[10];
		rng.nextBytes(v1);
		byte[] v2 = new byte[10];
		rng.nextBytes(v2);
		byte[] v3 = new byte[10];
		rng.nextBytes(v3);
		byte[] v4 = new byte[10];
		rng.nextBytes(v4);
		byte[] v5 = new byte[10];
		rng.nextBytes(v5);

		bf.add(v1);
		bf.add(v2);
		bf.add(v3);
		bf.add(v4);
		bf.add(v5);

		System.out.println("Checking known:");
		checkKnown(bf, v1, v2, v3, v4, v5);
		checkRandom(bf, rng);

		// Test serializing and encoding.

		System.out.println("Serialized filter (Base64):");

		byte[] bytes = Util.bitSetToBytes(bf.getBitSet(), 128);
		String b64;

		try
		{
			b64 = Util.base64_encode(bytes, 0, bytes.length);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return;
		}

		System.out.println(b64);
		System.out.println("Deserializing...");

		try
		{
			bytes = Util.base64_decode(b64);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}

		BitSet bs2 = Util.bytesToBitset(bytes);
		BloomFilter bf2 = new BloomFilter(k, numHashes, bs2);

		System.out.println("Checking known:");
		checkKnown(bf2, v1, v2, v3, v4, v5);
		checkRandom(bf2, rng);
	}

	private static void checkKnown(BloomFilter bf, byte[] v1, byte[] v2, byte[] v3,
								   byte[] v4, byte[] v5)
	{
		if (bf.contains(v1))
			System.out.println("PASS ("+Util.toHexString(v1)+")");
		else
			System.out.println("FAIL");
		if (bf.contains(v2))
			System.out.println("PASS ("+Util.toHexString(v2)+")");
		else
			System.out.println("FAIL");
		if (bf.contains(v3))
			System.out.println("PASS ("+Util.toHexString(v3)+")");
		else
			System.out.println("FAIL");
		if (bf.contains(v4))
			System.out.println("PASS ("+Util.toHexString(v4)+")");
		else
			System.out.println("FAIL");
		if (bf.contains(v5))
			System.out.println("PASS ("+Util.toHexString(v5)+")");
		else
			System.out.println("FAIL");
	}

	private static void checkRandom(BloomFilter bf, Random rng)
	{
		// Check random values for false positive rate.

		System.out.println("Checking random:");

		int fcount = 0;
		// Probes are 11 bytes while every added key is 10, so no probe is a stored key and each
		// hit is a false positive.
		byte[] r = new byte[11];

		for (int i = 0; i < 1000; i++)
		{
			rng.nextBytes(r);
			if (bf.contains(r))
				++fcount;
		}

		// Dividing by 1000.0 gives a fraction, e.g. 7 hits prints 0.007.
		System.out.println("False positive rate: "+(fcount / 1000.0));
		System.out.println(""+fcount);
	}
}
