package fi.sylevik.netlab.util;

import fi.sylevik.netlab.net.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/***
 * A simple task executor class. Executes any tasks submitted to it. Each 
 * executor thread will make sure that one task will get finished before
 * the next is taken out of the queue and executed. Uses a pool of executor
 * threads for running the tasks.
 */
public class TaskExecutor {

	/***
	 * The default number of threads this TaskExecutor is going to use. 
	 */
	public static final int DEFAULT_EXECUTOR_COUNT = 5;
	
	/***
	 * Represents a task to be processed with the TaskExecutor, with 
	 * corresponding methods for executing and stopping. 
	 * 
	 * Usually thrown in to the TaskExecutor, which schedules them for execution
	 * by one of its executors. These are then executed synchronously by the 
	 * Executor (one by one).
	 */
	public static interface Task {
		/***
		 * Called when the task should start performing the actual, designed
		 * function of the task.
		 * 
		 * @see #stop()
		 */
		public abstract void execute();
		
		/***
		 * Called when the task should directly stop performing its designed
		 * function. The task should hold and wait until execute has finished
		 * up its job properly. However, the task should finish the execute
		 * method as soon as possible if stop is called. Note that the stop 
		 * method may be called when the task is not running.
		 * 
		 * @see #execute()
		 */
		public abstract void stop();
	}
	
	
	/**
	 * Internal class for executing a task in separate threads.
	 *
	 */
	protected class Executor implements Runnable {
		/**
		 * Stays set after execute returns, so stop() may reach a task that has already finished.
		 * Task.stop must tolerate this.
		 */
		protected volatile Task currentTask;
		/**
		 * Volatile so that a flag set by TaskExecutor.stop on another thread is seen by the loop.
		 */
		private volatile boolean stop;

		@Override
		public void run() {
			// Any exception from a task ends this executor's loop. executorDone then starts a
			// replacement unless the executor is stopping.
			try {
				// The label lets the wait loop below leave the outer task loop directly when
				// stopped.
				taskLoop:
				while(!stop) {
					// Get one task at a time from the queue. The queue is synchronized
					// by itself to make sure all threads get their tasks correctly 
					// from the queue.
					synchronized(taskQueue) {
						// A while loop rather than an if, because notifyAll wakes every waiter and
						// another executor may take the task first. The loop also covers spurious
						// wakeups.
						while(taskQueue.size() == 0) {
							// Checked before waiting too, since stop() may have notified before this
							// executor took the lock.
							if(stop)
								break taskLoop;
							try {
								// An interrupt is swallowed, and the queue and stop flag are
								// simply checked again.
								taskQueue.wait();
							} catch(InterruptedException e) { }
							
							// Leave the executor loop once stopped while waiting.
							if(stop)
								break taskLoop;
						}
						
						// Return and dequeue the fist task
						currentTask = taskQueue.remove(0);
					}

					// Execute the task outside the queue lock.
					currentTask.execute();
				}
			} catch(Exception e) {
				// Log the exception thrown by the main executor loop.
				Util.log_error("Executor thread crashed with exception ("+e.getMessage()+").", this);
			}
			
			// Reached both on a normal stop and after a crash, so the executor list always drops
			// this executor.
			executorDone(this);
		}

		/**
		 * An executor waiting on an empty queue only notices the flag once TaskExecutor.stop calls
		 * notifyAll; one about to wait sees it before waiting.
		 */
		public void stop() {
			stop = true;
			if(currentTask!=null)
				currentTask.stop(); 
		}
		
	}
	
	/***
	 * A class used internally for one-shot tasks. Executes just one single 
	 * task.
	 */
	protected class OneshotExecutor extends Executor {
	
		/***
		 * Creates a new one-shot executor with the given task. 
		 * @param task
		 */
		public OneshotExecutor(Task task) {
			// Stored in currentTask so that the inherited stop() reaches this task too.
			this.currentTask = task;
		}
		
		/**
		 * Runs the task at most once and ignores the stop flag. A null task simply finishes.
		 */
		public void run() {
			try {
				if(this.currentTask != null)
					this.currentTask.execute();
			} catch(Exception e) {
				Util.log_error("One-shot executor thread crashed with exception ("+e.getMessage()+").", this);
			}
			
			executorDone(this);
		}
	}
	
	/***
	 * The queue of tasks to be executed. 
	 */
	private final List<Task> taskQueue = new LinkedList<Task>();
	
	/***
	 * The executor threads which are currently running.
	 */
	private final List<Executor> executors = new ArrayList<TaskExecutor.Executor>();
	
	/***
	 * Defines whether we are running already.
	 */
	private volatile boolean started;
	
	/***
	 * Defines whether the TaskExecutor has been asked to stop
	 */
	private volatile boolean stopping;
	
	/***
	 * Defines the number of executor threads that this TaskExecutor will use.
	 */
	private int executorCount = DEFAULT_EXECUTOR_COUNT;

	/***
	 * Interface for callbacks invoked when the task executor has shut down. 
	 *
	 */
	public static interface ShutdownCallback {
		/***
		 * Called when this task executor did shut down completely. This is 
		 * issued when all threads have exited and the task executor has 
		 * shut down completely.
		 * 
		 * @param executor The executor that shut down (finished its threads).
		 */
		public void didShutdown(TaskExecutor executor);
	}

	/***
	 * A list of all set shutdown callback objects.
	 */
	private final List<ShutdownCallback> shutdownCallbacks = new ArrayList<TaskExecutor.ShutdownCallback>();

	/***
	 * Initialises a new task executor with default number of executor threads 
	 * defined by DEFAULT_EXECUTOR_COUNT.
	 */
	public TaskExecutor() {
	}
	
	/***
	 * Initialises a new task executor with the specified number of executor
	 * threads.
	 * @param executorCount
	 */
	public TaskExecutor(final int executorCount) {
		// A count of zero or less makes start create no threads, so queued tasks never run.
		this.executorCount = executorCount;
	}
	
	/***
	 * Starts the executor threads, which execute the incoming tasks 
	 * on the queue.
	 */
	public void start() {
		
		if(!started) {
			synchronized(executors) {
	
				for(int i =0; i < executorCount; i++) {
					// Create a new executor, put it in to the list of executors.
					Executor e = new Executor();
					executors.add(e);
					
					// Run the execution in a separate thread (allowing new 
					// tasks to be appended to the queue, etc..
					Thread t = new Thread(e, "TaskExecutor - Executor");
					// Daemon threads do not keep the JVM alive, so queued or running tasks can be
					// abandoned at exit.
					t.setDaemon(true);
					t.start();
				}
				
			}
			
			// Later calls do nothing. Executors that crash are replaced by executorDone, which
			// keeps the thread count steady.
			started = true;
		}
	}
	
	/***
	 * Stops the executing the tasks. Also if a task is present, calls its
	 * stop method synchronously, so the caller thread will block until the 
	 * current task has finished executing (through its stop method). Basically 
	 * should try to stop the (current) task ASAP.  
	 */
	public void stop() {
		// Set first so that executorDone starts no replacements and addTask rejects new tasks from
		// this point on.
		stopping = true;
		
		synchronized(executors) {
			for(Executor e : executors) {
				e.stop();
			}
		}

		synchronized(taskQueue) {
			// Pending tasks are dropped, not run. notifyAll wakes the idle executors so they can
			// see their stop flag and exit.
			this.taskQueue.clear();
			this.taskQueue.notifyAll();
		}
	}
	
	/***
	 * A convenience method which allows the caller to both request this 
	 * executor to stop and add a shutdown callback. 
	 * @param callback
	 */
	public void stop(ShutdownCallback callback) {
		// Registered before stopping so that the callback cannot miss the last executorDone.
		this.addShutdownCallback(callback);
		stop();
	}
	
	public void addTask(Task task) {

		// Tasks added after stop are silently ignored.
		if(!stopping) {
			synchronized(taskQueue) {
				taskQueue.add(task);
				taskQueue.notifyAll();
			}
		}
	}
	
	/***
	 * Adds a one-shot task to the task executor. These tasks will get 
	 * immediately executed by separate threads, not waiting for other
	 * tasks to finish. The thread will finish after the task finishes
	 * (or is stopped).  
	 * @param task
	 */
	public void addOneshotTask(Task task) {
		
		if(!stopping) {
			synchronized(executors) {
				// Create a new executor, put it in to the list of executors.
				OneshotExecutor ex = new OneshotExecutor(task);
				executors.add(ex);
				
				// Run the execution in a separate thread (allowing new 
				// tasks to be appended to the queue, etc..
				Thread t = new Thread(ex, "TaskExecutor - OneshotExecutor");
				t.setDaemon(true);
				t.start();
			}
		}
	}
	
	/***
	 * Should be called by the executor threads themselves when they are about
	 * to quit, and all executed tasks are finished. 
	 * @param r
	 */
	private void executorDone(Executor r) {

		// Runs under the same lock that stop uses while iterating the list, so the list is never
		// changed during that loop.
		synchronized(executors) {
			executors.remove(r);
			if(!stopping) {
				// Only add a new Executor if the current one is not a oneshot
				// executor.
				if(!(r instanceof OneshotExecutor)) {
					Executor e = new Executor();
					executors.add(e);
					
					// Run the replacement executor in its own thread.
					Thread t = new Thread(e, "TaskExecutor - Executor");
					t.setDaemon(true);
					t.start();
				}
			} else {				
				// Log that all executors are done, incl. invoking the shutdown 
				// callbacks if no executors remain.
				if(executors.size() == 0) {
					Util.log_debug("All executors have exited.", this);
					// Callbacks run on the last exiting executor thread, while the executors lock
					// is held.
					this.invokeShutdownCallbacks();
				}
			}
		}
	}

	/***
	 * Registers the given shutdown callback to be triggered when this task
	 * executor does shut down. This will happen only once all executor 
	 * threads have exited.
	 * @param callback The callback object used.
	 */
	public void addShutdownCallback(ShutdownCallback callback) {

		synchronized(this.shutdownCallbacks) {
			// A callback already registered (by equals) is not added twice, so it is called only
			// once.
			if(!this.shutdownCallbacks.contains(callback)) {
				this.shutdownCallbacks.add(callback);
			}
		}
	}

	/***
	 * Internal function which invokes all shutdown callbacks set to this
	 * task executor. 
	 */
	private void invokeShutdownCallbacks() {

		synchronized(this.shutdownCallbacks) {
			for(ShutdownCallback cb : this.shutdownCallbacks) {
				cb.didShutdown(this);
			}
		}
	}
}
