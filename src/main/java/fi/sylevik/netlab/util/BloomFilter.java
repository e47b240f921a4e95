/*
 * Stores keys only as set bits. add and contains derive the same hashCount positions from one
 * 64-bit hash of the key bytes, and contains returns false at the first clear position. A key
 * cannot be removed.
 */
package fi.sylevik.netlab.util;

import java.util.BitSet;

/**
 * A Bloom filter of bitCount bits. Each key sets hashCount bits, at positions h1 + i * h2
 * (i = 0 .. hashCount - 1) modulo bitCount, where h1 and h2 are the low and high halves of the
 * key's 64-bit FNV-1a hash. A key is reported as contained when all of its bits are set, so a
 * stored key is always found, and an unknown key is found only by chance (a false positive).
 */
public class BloomFilter {

	private final int bitCount;
	private final int hashCount;
	private final BitSet bits;

	public BloomFilter(int bitCount, int hashCount) {
		this(bitCount, hashCount, new BitSet(bitCount));
	}

	/**
	 * Rebuilds a filter from the bits of one made with the same bitCount and hashCount.
	 */
	public BloomFilter(int bitCount, int hashCount, BitSet bits) {
		this.bitCount = bitCount;
		this.hashCount = hashCount;
		// The BitSet is kept, not copied, so getBitSet returns this same object and changes to it
		// change the filter.
		this.bits = bits;
	}

	public void add(byte[] key) {
		long hash = hash(key);
		for (int i = 0; i < this.hashCount; i++) {
			this.bits.set(position(hash, i));
		}
	}

	public boolean contains(byte[] key) {
		long hash = hash(key);
		for (int i = 0; i < this.hashCount; i++) {
			if (!this.bits.get(position(hash, i))) {
				return false;
			}
		}
		return true;
	}

	public BitSet getBitSet() {
		return this.bits;
	}

	private int position(long hash, int i) {
		int h1 = (int) hash;
		int h2 = (int) (hash >>> 32);
		// The int arithmetic may overflow and go negative, but floorMod still gives 0 to
		// bitCount-1: -3 mod 8 is 5, where % would give -3. With h1 5, h2 3 and 8 bits, the
		// positions are 5, 0 and 3.
		return Math.floorMod(h1 + i * h2, this.bitCount);
	}

	private static long hash(byte[] key) {
		long hash = 0xcbf29ce484222325L;
		for (byte b : key) {
			// XOR before multiply is the FNV-1a order, and b & 0xFF keeps each byte unsigned. An
			// empty key keeps the start value.
			hash ^= (b & 0xFF);
			hash *= 0x100000001b3L;
		}
		return hash;
	}
}
