package fi.sylevik.netlab.dtn.scampi.applib.impl.util;

import fi.sylevik.netlab.util.func.Func.f1v;
import fi.sylevik.netlab.util.func.Func.fv;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reports started once every child has reported started, and stopped once every child has reported
 * stopped.
 */
public class CompositeService extends AbstractService {
	
	private final AtomicInteger startedCount = new AtomicInteger();
	private final AtomicInteger stoppedCount = new AtomicInteger();
	
	private final Set<Service> services;
	
	public CompositeService(Set<Service> services) {
		// The set is copied so the child count the callbacks compare against cannot change later.
		this.services = new CopyOnWriteArraySet<Service>(services);
		// Add internal callbacks (NOTE: must be _after_ the services have been added)
		fv onStopped = getOnStopped();
		fv onStarted = getOnStarted();
		f1v<Throwable> onError = getOnError();
		for (Service s : this.services) {
			s.addOnStoppedCallback(onStopped);
			s.addOnStartedCallback(onStarted);
			s.addOnErrorCallback(onError);
		}
	}
	
	@Override
	public void start() {
		if (state != State.NEW) {
			throw new IllegalStateException("start() called while not in NEW state.");
		}
		state = State.STARTING;
		for (Service s : services) {
			s.start();
		}
	}

	@Override
	public void stop() {
		if (state == State.TERMINATED) {
			throw new IllegalStateException("stop() called while the service is already TERMINATED");
		}
		state = State.STOPPING;
		// If some of the services have not yet been started, they are in STARTING state.
		stopAll();
	}
	
	private fv getOnStopped() {
		return new fv() {
			@Override
			public void invoke() {
				int count = stoppedCount.incrementAndGet();
				// Counters are never reset, so a composite passes through its states only once.
				if (count >= services.size()) {
					state = State.TERMINATED;
					invokeOnStopped();
				}
			}
		};
	}
	
	private fv getOnStarted() {
		return new fv() {
			@Override
			public void invoke() {
				int count = startedCount.incrementAndGet();
				if (state == State.STOPPING) {
					// A child that finishes starting after stop() or an error is stopped now.
					stopAll();
				} else if (count >= services.size()) {
					state = State.RUNNING;
					invokeOnStarted();
				}
			}
		};
	}
	
	private f1v<Throwable> getOnError() {
		// Any child error moves the whole composite to STOPPING, forwards the cause and stops the
		// children that are running.
		return new f1v<Throwable>() {
			@Override
			public void invoke(Throwable cause) {
				// FIXME: Set error state for each service?
				state = State.STOPPING;
				invokeOnError(cause);
				stopAll();
			}
		};
	}
	
	private void stopAll() {
		for (Service s : services) {
			// Children not yet RUNNING are skipped here and stopped once they report started.
			if (s.isRunning()) {
				s.stop();
			}
		}
	}

}
