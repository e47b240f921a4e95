/*
 * Adapts a single-thread executor to the service life cycle. start and stop drive the executor,
 * and the executor's own callbacks finish the stop and pass failures on. Subclasses queue work
 * with addTask, which fails when the queue is full, or addTaskBlocking, which waits.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.util;

import fi.sylevik.netlab.util.func.Func.f2v;
import fi.sylevik.netlab.util.func.Func.fv;

/**
 * A service that runs its queued tasks one at a time on the worker thread of a
 * {@link BlockingSingleThreadExecutor}. A task that throws is reported through the error callbacks.
 */
public class BlockingSingleThreadService<T extends BlockingSingleThreadExecutor.Task> extends AbstractService {
	
	private final BlockingSingleThreadExecutor<T> executor;
	
	public BlockingSingleThreadService(int queueSize) {
		this.executor = new BlockingSingleThreadExecutor<T>(queueSize);
		// TERMINATED is set only here, once the executor reports that it has stopped.
		this.executor.addOnStoppedCallback(new fv() {
			@Override
			public void invoke() {
				state = State.TERMINATED;
				invokeOnStopped();
			}
		});
		// The failed task is dropped, and only its cause is passed on.
		this.executor.addOnErrorCallback(new f2v<T, Exception>() {
			@Override
			public void invoke(T task, Exception cause) {
				invokeOnError(cause);
			}
		});
	}
	
	@Override
	public void start() {
		if (state != State.NEW) {
			throw new IllegalStateException("start() called while not in NEW state.");
		}
		// RUNNING and onStarted follow only after executor.start() returns. A second start()
		// throws.
		state = State.STARTING;
		executor.start();
		state = State.RUNNING;
		invokeOnStarted();
	}
	
	@Override
	public void stop() {
		if (state == State.TERMINATED) {
			throw new IllegalStateException("stop() called while the service is already TERMINATED");
		}
		// Allowed from any state except TERMINATED, including NEW. The service stays STOPPING
		// until the executor's stopped callback runs.
		state = State.STOPPING;
		executor.stop();
	}
	
	protected void addTask(T task) throws BlockingSingleThreadExecutor.QueueFullException {
		executor.enqueue(task);
	}
	
	protected void addTaskBlocking(T task) throws InterruptedException {
		executor.enqueuBlocking(task);
	}
	
}
