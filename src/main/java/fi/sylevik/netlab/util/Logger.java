package fi.sylevik.netlab.util;

import fi.sylevik.netlab.util.func.Func;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Formats each line on the calling thread and hands it as a task to a one-thread executor with a
 * queue of 30 tasks. Tasks that don't fit are dropped and counted, and the count is printed before
 * the next line written.
 */
public class Logger {

  // Some default settings.

  private static int EXECUTOR_CORE_POOL_SIZE = 1;
  /**
   * One thread taking from a FIFO queue writes lines in the order they were accepted.
   */
  private static int EXECUTOR_MAX_POOL_SIZE = 1;
  private static long EXECUTOR_KEEPALIVE = 1;
  private static TimeUnit EXECUTOR_KEEPALIVE_UNIT = TimeUnit.MINUTES;
  private static int EXECUTOR_QUEUE_SIZE = 30;
  private static boolean EXECUTOR_IS_DAEMON = true;
  /**
   * More skips than this trigger a report; at zero a single drop does.
   */
  private static int SKIP_REPORT_THRESHOLD = 0;
  private static String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
  private static long SHUTDOWN_BLOCK_TIME = 10;
  private static TimeUnit SHUTDOWN_BLOCK_TIME_UTNIT = TimeUnit.SECONDS;

  private static String[] PADDING = { "", " ", "  ", "   " };

  // The current log level. Lines with
  // this level or lower are logged.
  private volatile LogLevel logLevel = LogLevel.NORMAL;

  // The log sink. This is usually
  // System.out, System.err or a file.
  private final PrintStream logStream;

  // The log timestamp formatter.
  private final DateFormat timeformatter;

  // The runnable task executor service.
  private final ExecutorService executor;

  // Holds the number of taks we had to
  // drop due to queue being full.
  private final AtomicInteger skipCount;


  public Logger(PrintStream logStream, DateFormat dateFormat) {

    this.logStream = logStream;
    this.timeformatter = dateFormat;
    this.executor = getExecutor();
    this.skipCount = new AtomicInteger(0);

  }

  public Logger() {
    this(System.out);
  }

  public Logger(PrintStream logStream) {
    this(logStream, new SimpleDateFormat(DATE_PATTERN));
  }

  /**
   * Shuts down the executor service. Lines already queued
   * are still written. See {@link #stop(Func.fv, Func.fv)}
   * for a variant that reports when shutdown has finished.
   */
  public void stop() {
    // Tasks already queued still run. Lines logged after this are rejected and only counted as
    // skipped.
    this.executor.shutdown();
  }

  /**
   * Shutdown the executor service and wait for its
   * termination in a separate thread.
   * @param stoppedCallback Invoked when the executor has terminated.
   * @param errorCallback Invoked if the executor did not terminate in time or waiting was interrupted.
   */
  public void stop(Func.fv stoppedCallback, Func.fv errorCallback) {
    stop();
    // Waiting happens on its own thread so the caller is not held for up to SHUTDOWN_BLOCK_TIME.
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          executor.awaitTermination(SHUTDOWN_BLOCK_TIME, SHUTDOWN_BLOCK_TIME_UTNIT);
        } catch (InterruptedException e) {
          errorCallback.invoke();
        }
        if (executor.isTerminated()) {
          stoppedCallback.invoke();
        } else {
          errorCallback.invoke();
        }
      }
    }, "Logger shutdown thread").start();
  }

  public void setLogLevel(LogLevel level) {
    this.logLevel = level;
  }

  /*
   * The logging method that does all the work
   * - every convenience method will eventually 
   * map to a call of this method.
   */
  public void log(String tag, String logLine, LogLevel level) {
    if (!level.logAtLevel(this.logLevel)) {
      return;
    }
    String line = getLogLine(tag, logLine, level, System.currentTimeMillis());
    LogTask task = new LogTask(line, this.logStream);
    this.executor.execute(task);
  }

  /*
   * Various convenience methods for normal logging.
   */
  public void log_error(String tag, String logLine) {
    log(tag, logLine, LogLevel.ERROR);
  }
  public void log_normal(String tag, String logLine) {
    log(tag, logLine, LogLevel.NORMAL);
  }
  public void log_verbose(String tag, String logLine) {
    log(tag, logLine, LogLevel.VERBOSE);
  }
  public void log_debug(String tag, String logLine) {
    log(tag, logLine, LogLevel.DEBUG);
  }

  // Example line:
  //   2010-05-04 12:01:15.032: <NORMAL>  [ColonyApp] Message.
  private String getLogLine(String tag, String text, LogLevel level, long timestamp) {
    String levelStr = level.toString();
    String stamp;
    // A DateFormat is not thread-safe, and callers on several threads share this one.
    synchronized (this.timeformatter) {
      stamp = this.timeformatter.format(timestamp);
    }
    // The prefix is built once and prepended to each line of the text.
    String prefix = 
      stamp + ": " +
      "<" + levelStr + "> " +
      Logger.PADDING[7 - levelStr.length()] +
      "[" + tag + "] ";

    // No newlines, simply print.
    if (text.indexOf('\n') < 0) {
      return prefix + text;
    } else {
      // ... or iterate each line and prepend the log prefix.
      StringBuilder sb = new StringBuilder();
      boolean first = true;
      // split drops trailing empty strings, so a trailing newline adds no extra prefixed line.
      for (String line : text.split("\n")) {
        if (!first) {
          sb.append('\n');
        } else {
          first = false;
        }
        sb.append(prefix);
        sb.append(line);
      }

      return sb.toString();
    }
  }

  // Return a new executor for this Logging object.
  private ExecutorService getExecutor() {
    return 
      new ThreadPoolExecutor(
        Logger.EXECUTOR_CORE_POOL_SIZE,
        Logger.EXECUTOR_MAX_POOL_SIZE,
        Logger.EXECUTOR_KEEPALIVE,
        Logger.EXECUTOR_KEEPALIVE_UNIT,
        getQueue(),
        getThreadFactory(),
        getRejectionHandler());
  }

  // The queue for our task executor.
  private BlockingQueue<Runnable> getQueue() {
    return new ArrayBlockingQueue<Runnable>(Logger.EXECUTOR_QUEUE_SIZE);
  }

  // Our thread factory for the executor service.
  private ThreadFactory getThreadFactory() {
    return new ThreadFactory() {
      @Override public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "Logger thread");
        // Daemon threads don't keep the JVM alive, so lines still queued at exit are lost unless
        // shutdown is awaited.
        t.setDaemon(Logger.EXECUTOR_IS_DAEMON);
        return t;
      }
    };
  }

  // This is the rejection handler for our task executor.
  private RejectedExecutionHandler getRejectionHandler() {
    return new RejectedExecutionHandler() {
      @Override
      public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        // Called when the queue is full or the executor is shut down; the line is dropped instead
        // of throwing RejectedExecutionException at the caller.
        Logger.this.skipCount.incrementAndGet();
      }
    };
  }

  /*
   * The task executed by the executor.
   */
  private class LogTask implements Runnable {
    private final String line;
    private final PrintStream logStream;
    public LogTask(String line, PrintStream logStream) {
      this.line = line;
      this.logStream = logStream;
    }
    @Override
    public void run() {
      // getAndSet clears the count so each drop is reported once, ahead of the line being written.
      int skipped = Logger.this.skipCount.getAndSet(0);
      if (skipped > Logger.SKIP_REPORT_THRESHOLD) {
        this.logStream.println("[Logger] Skipped " + skipped + " log lines due to heavy load.");
      }
      this.logStream.println(this.line);
    }
  }

  /*
   * This enum defines the log levels supported 
   * by this facility. To ensure correct behaviour,
   * these levels should follow the ordering
   * (OFF < ERROR < NORMAL < VERBOSE < DEBUG).
   */
  public enum LogLevel {
    OFF,
    ERROR,
    NORMAL,
    VERBOSE,
    DEBUG;
    /**
     * True when this level is at or below the given threshold, e.g. VERBOSE passes at DEBUG but
     * not at NORMAL.
     */
    public boolean logAtLevel(LogLevel level) {
      if (this.ordinal() <= level.ordinal()) {
        return true;
      }
      return false;
    }
  }

}
