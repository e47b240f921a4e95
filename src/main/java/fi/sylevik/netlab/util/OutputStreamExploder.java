package fi.sylevik.netlab.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.LinkedList;

/**
 * This utility stream fans out output written to it to a
 * collection of other streams.
 */
public class OutputStreamExploder extends OutputStream {
	
	/**
	 * Guarded by its own monitor in every method.
	 */
	private final Collection<OutputStream> outputStreams = new LinkedList<OutputStream>();
	
	public OutputStreamExploder() {}
	
	@Override
	public void write(int b) throws IOException {
		// A stream that throws is removed after the loop, since removing while iterating would
		// throw ConcurrentModificationException; it gets no later bytes.
		LinkedList<OutputStream> removeList = new LinkedList<OutputStream>();
		synchronized (this.outputStreams) {
			for (OutputStream o : this.outputStreams) {
				try {
					o.write(b);
				} catch (Exception e) {
					// An exception occurred. Drop the
					// failing stream from the collection.
					removeList.add(o);
				}
			}
			// Remove failed streams.
			this.outputStreams.removeAll(removeList);
		}
	}
	
	@Override
	public void flush() throws IOException {
		// Like write, a stream that throws is dropped and the others are still flushed.
		LinkedList<OutputStream> removeList = new LinkedList<OutputStream>();
		synchronized (this.outputStreams) {
			for (OutputStream o : this.outputStreams) {
				try {
					o.flush();
				} catch (Exception e) {
					removeList.add(o);
				}
			}
			this.outputStreams.removeAll(removeList);
		}
	}
	
	@Override
	public void close() throws IOException {
		// Every stream is closed and the list emptied even if some fail; failures surface
		// afterwards as one IOException.
		boolean exception = false;
		synchronized (this.outputStreams) {
			for (OutputStream o : this.outputStreams) {
				try {
					o.close();
				} catch (IOException e) {
					// A problem occurred. Flag the exception, but
					// don't stop closing the other stream).
					exception = true;
				}
			}
			
			// Clear list.
			this.outputStreams.clear();
		}
		if (exception) {
			throw new IOException("One or more exploder streams failed to close.");
		}
	}
	
	public void addOutputStream(OutputStream outputStream) {
		synchronized (this.outputStreams) {
			// Equal streams are added once, so none gets a byte twice.
			if (!this.outputStreams.contains(outputStream)) {
				this.outputStreams.add(outputStream);
			}
		}
	}
	
	public void removeOutputStream(OutputStream outputStream) {
		synchronized (this.outputStreams) {
			this.outputStreams.remove(outputStream);
		}
	}
	
	public void removeAllOutputStreams() {
		synchronized (this.outputStreams) {
			this.outputStreams.clear();
		}
	}
	
}
