/*
 * Runs a subclass's runLoop once on its own thread and moves the state NEW, STARTING, RUNNING,
 * STOPPING, TERMINATED while firing the callbacks. stop() sets STOPPING and calls shutdown, which
 * the subclass uses to make runLoop return.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.util;

public abstract class ThreadService extends AbstractService {
	
	private final WorkerTask workerTask = new WorkerTask();
	private final Thread workerThread = new Thread(workerTask);
	
	protected ThreadService() {
		// No-op
	}

	@Override
	public final void start() {
		if (state != State.NEW) {
			throw new IllegalStateException("start() called while not in NEW state.");
		}
		state = State.STARTING;
		workerThread.start();
	}

	@Override
	public final synchronized void stop() {
		// Only TERMINATED is rejected, so a repeated call runs shutdown again. A stop() before
		// start() leaves the state at STOPPING, so a later start() throws.
		if (state == State.TERMINATED) {
			throw new IllegalStateException("stop() called while the service is already TERMINATED");
		}
		state = State.STOPPING;
		shutdown();
	}

	protected abstract void runLoop() throws Exception;

	protected abstract void shutdown();
	
	private final class WorkerTask implements Runnable {

		@Override
		public final void run() {
			try {
				// The worker holds stop()'s lock here. A racing stop() is either seen here or runs
				// after RUNNING is set, before or during runLoop.
				synchronized (ThreadService.this) {
					if (state == State.STOPPING) {
						// stop() ran before this thread did, so the loop is not started.
						return;
					}
					state = State.RUNNING;
				}
				invokeOnStarted();
				runLoop();
				// The loop finished without exceptions, so the service is stopping
				state = State.STOPPING;
			} catch (InterruptedException e) {
				// Termination requested
			} catch (Throwable t) {
				state = State.STOPPING;
				invokeOnError(t);
			} finally {
				// Runs on every exit, including the early return. Stopped callbacks can therefore
				// fire when started callbacks never did. An InterruptedException fires no error
				// callback.
				state = State.TERMINATED;
				invokeOnStopped();
			}
		}

	}

}
