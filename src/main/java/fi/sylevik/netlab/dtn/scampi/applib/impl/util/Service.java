package fi.sylevik.netlab.dtn.scampi.applib.impl.util;

import fi.sylevik.netlab.util.func.Func.f1v;
import fi.sylevik.netlab.util.func.Func.fv;

/**
 * A service that can be started and stopped and runs asynchronously in the
 * background.
 *
 */
public interface Service {
	
	/**
	 * Lifecycle changes are reported through the callbacks; isRunning() and isStopping() only read
	 * the current state.
	 */
	public void start();
	
	public void stop();
	
	public boolean isStopping();
	
	public boolean isRunning();
	
	public void addOnStartedCallback(fv callback);
	
	public void removeOnStartedCallback(fv callback);
	
	public void addOnStoppedCallback(fv callback);
	
	public void removeOnStoppedCallback(fv callback);
	
	public void addOnErrorCallback(f1v<Throwable> callback);
	
	public void removeOnErrorCallback(f1v<Throwable> callback);

}
