/*
 * Base class for services that holds a volatile lifecycle state and three callback sets (started,
 * stopped and error). The public add and remove methods edit these sets, and subclasses fire them
 * through the protected invoke methods. Subclasses drive the state changes; this class only reads
 * the state in isRunning and isStopping.
 */
package fi.sylevik.netlab.dtn.scampi.applib.impl.util;

import fi.sylevik.netlab.util.func.Func.f1v;
import fi.sylevik.netlab.util.func.Func.fv;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class AbstractService implements Service {
	
	/**
	 * Copy-on-write sets keep an equal callback only once, and each invoke loop walks a snapshot,
	 * so a callback may add or remove callbacks while they fire.
	 */
	private final Set<fv> onStartedCallbacks = new CopyOnWriteArraySet<fv>();
	private final Set<fv> onStoppedCallbacks = new CopyOnWriteArraySet<fv>();
	private final Set<f1v<Throwable>> onErrorCallbacks = new CopyOnWriteArraySet<f1v<Throwable>>();
	
	/**
	 * Volatile because worker threads write it and callers on other threads read it.
	 */
	protected volatile State state = State.NEW;

	protected void invokeOnStarted() {
		// A callback that throws ends the loop, so later callbacks are skipped and the exception
		// reaches the caller.
		for (fv cb : onStartedCallbacks) {
			cb.invoke();
		}
	}

	protected void invokeOnStopped() {
		for (fv cb : onStoppedCallbacks) {
			cb.invoke();
		}
	}

	protected void invokeOnError(Throwable cause) {
		for (f1v<Throwable> cb : onErrorCallbacks) {
			cb.invoke(cause);
		}
	}

	@Override
	public final boolean isStopping() {
		return state == State.STOPPING;
	}

	@Override
	public final boolean isRunning() {
		return state == State.RUNNING;
	}

	@Override
	public final void addOnStartedCallback(fv callback) {
		onStartedCallbacks.add(callback);
	}

	@Override
	public final void removeOnStartedCallback(fv callback) {
		onStartedCallbacks.remove(callback);
	}

	@Override
	public final void addOnStoppedCallback(fv callback) {
		onStoppedCallbacks.add(callback);
	}

	@Override
	public final void removeOnStoppedCallback(fv callback) {
		onStoppedCallbacks.remove(callback);
	}

	@Override
	public final void addOnErrorCallback(f1v<Throwable> callback) {
		onErrorCallbacks.add(callback);
	}

	@Override
	public final void removeOnErrorCallback(f1v<Throwable> callback) {
		onErrorCallbacks.remove(callback);
	}

	protected enum State {
		NEW, STARTING, RUNNING, STOPPING, TERMINATED
	}

}
