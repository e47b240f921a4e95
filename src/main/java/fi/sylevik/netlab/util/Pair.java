/*
 * Holds two values in public final fields, with no equals or hashCode of its own.
 */
package fi.sylevik.netlab.util;

/**
 * Two values held together, such as the input and output streams of one connection.
 */
public class Pair<A, B> {

	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
