/*
 * Sets seven bits in a BitSet, serializes the set to bytes with Util and reads it back, then
 * Base64-encodes those bytes and decodes them again, printing the hex, the encoding and each
 * rebuilt set for comparison by eye.
 */
package fi.sylevik.netlab.net.testing;

import fi.sylevik.netlab.net.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

/**
 Tests serializing and base64-encoding of BitSets.
*/

public class BitSetSerializingTester
{
	public static void main(String[] args)
	{
		BitSet bs = new BitSet();

		bs.set(5);
		bs.set(25);
		bs.set(738);
		bs.set(123);
		bs.set(43);
		bs.set(76);
		bs.set(1021);

		printSet(bs);

		byte[] bytes = Util.bitSetToBytes(bs, 128);
		BitSet bs2 = Util.bytesToBitset(bytes);

		System.out.println("Serialized:");
		System.out.println(Util.toHexString(bytes));
		System.out.println("Deserialized:");
		printSet(bs2);
		System.out.println("Base64:");
		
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
		System.out.println("Decoded from Base64:");

		try
		{
			bytes = Util.base64_decode(b64);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}

		bs2 = Util.bytesToBitset(bytes);

		printSet(bs2);
	}

	private static void printSet(BitSet bs)
	{
		// size() is the number of bits the set has room for, always past the highest set bit, so
		// every set index is reached.
		for (int i = 0; i < bs.size(); i++)
		{
			if (bs.get(i))
				System.out.println(i);
		}
	}
}
