/*
 * Runs queued tasks one at a time, in FIFO order, on a single background thread fed by a bounded
 * queue. Producers add tasks with enqueue, which fails when the queue is full, or with
 * enqueuBlocking, which waits for room. start() launches the worker and stop() interrupts it. An
 * exception from a task goes to the error callbacks and the worker goes on. If the worker thread
 * ends without stop(), a new thread is started on the same runnable. The stopped callbacks fire
 * after the worker exits following stop(), and start() may then be called again.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.util;

import fi.sylevik.netlab.util.func.Func.f2v;
import fi.sylevik.netlab.util.func.Func.fv;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

public final class BlockingSingleThreadExecutor<T extends BlockingSingleThreadExecutor.Task> {
	
	// State
	private volatile boolean started;
	private volatile boolean stopped;

	private final Set<fv> onStoppedCallbacks = new CopyOnWriteArraySet<fv>();
	private final Set<f2v<T, Exception>> onErrorCallbacks = new CopyOnWriteArraySet<f2v<T, Exception>>();

	private final BlockingQueue<T> workQueue;
	private final WorkerThread workerRunnable;
	/**
	 * This field is replaced on each restart, and it is only read or written inside synchronized
	 * methods.
	 */
	private Thread workerThread;

	public BlockingSingleThreadExecutor(int queueSize) {
		if (queueSize < 1) {
			throw new IllegalArgumentException("queueSize cannot be less than one " +
					"(found '" + queueSize + "').");
		}
		// The capacity is queueSize. For example, with 2, two tasks can wait; a third enqueue
		// throws QueueFullException, while enqueuBlocking blocks until there is room.
		this.workQueue = new LinkedBlockingQueue<T>(queueSize);
		this.workerRunnable = new WorkerThread();
	}

	public final synchronized void start() {
		if (started) {
			throw new IllegalStateException("Multiple subsequent calls to start()");
		}
		started = true;
		stopped = false;
		startWorker();
	}

	public final synchronized void stop() {
		if (!started) {
			throw new IllegalStateException("Call to stop() before start() has been called.");
		}
		if (stopped) {
			throw new IllegalStateException("Multiple subsequent calls to stop()");
		}
		stopped = true;
		// This call only interrupts the worker and does not cancel a running task. Tasks still in
		// the queue are left there.
		workerThread.interrupt();
	}

	public final void enqueuBlocking(T task) throws InterruptedException {
		this.workQueue.put(task);
	}

	public final void enqueue(T task) throws QueueFullException  {
		try {
			this.workQueue.add(task);
		} catch (IllegalStateException e) {
			throw new QueueFullException("Work queue is full.", e);
		}
	}
	
	public final void clearQueue() {
		this.workQueue.clear();
	}

	public final void addOnStoppedCallback(fv callback) {
		onStoppedCallbacks.add(callback);
	}

	public final void removeOnStoppedCallback(fv callback) {
		onStoppedCallbacks.remove(callback);
	}

	public final void addOnErrorCallback(f2v<T, Exception> callback) {
		onErrorCallbacks.add(callback);
	}

	public final void removeOnErrorCallback(f2v<T, Exception> callback) {
		onErrorCallbacks.remove(callback);
	}

	/**
	 * Runs on the exiting worker thread. started is reset only after the thread has exited, so
	 * start() is rejected until then.
	 */
	private synchronized void workerThreadExited() {
		if (stopped) {
			started = false;
			invokeOnStopped();
		} else {
			startWorker();
		}
	}

	private void workerThreadException(T task, Exception cause) {
		invokeOnError(task, cause);
	}

	private void invokeOnStopped() {
		for (fv cb : onStoppedCallbacks) {
			cb.invoke();
		}
	}

	private void invokeOnError(T task, Exception cause) {
		for (f2v<T, Exception> cb : onErrorCallbacks) {
			cb.invoke(task, cause);
		}
	}

	private void startWorker() {
		workerThread = new Thread(workerRunnable);
		workerThread.start();
	}

	private final class WorkerThread implements Runnable {

		@Override
		public void run() {
			try {
				Thread t = Thread.currentThread();
				// The interrupt flag is checked between tasks, so a stop() during a task takes
				// effect once that task returns.
				while (!t.isInterrupted()) {
					T task;
					try {
						task = workQueue.take();
					} catch (InterruptedException e) {
						// End loop, interrupted
						return;
					}
					try {
						task.execute();
					} catch (Exception e) {
						workerThreadException(task, e);
					}
				}
			} finally {
				// Signal the executor thread has exited
				workerThreadExited();
			}
		}

	}
	
	public interface Task {
		
		public void execute() throws Exception;
		
	}
	
	public static final class QueueFullException extends Exception {
		
		public QueueFullException(String message, Throwable cause) {
			super(message, cause);
		}
		
	}

}
