/*
 * Formats log lines on the calling threads and queues them for one background writer thread, which
 * prints them to a PrintStream. The constructor starts a LoggerTask that shares the bounded queue
 * with log. The task takes whatever has piled up, prints it as one batch and flushes. When the
 * queue is full, blocking mode makes log wait for room; non-blocking mode drops the line and
 * counts it, and the writer reports that count after its next batch.
 */
package fi.sylevik.netlab.util;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class AsyncLogger {

  private static String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
  /**
   * Indexed by 7 minus the level name's length. VERBOSE gets no extra space, NORMAL one, and ERROR
   * and DEBUG two.
   */
  private static String[] PADDING = { "", " ", "  ", "   " };
  
  private final DateFormat timeformatter = new SimpleDateFormat(DATE_PATTERN);
  private final BlockingQueue<String> logLines;
  private final boolean block;
  private final ExecutorService executor;
  private volatile LogLevel logLevel = LogLevel.NORMAL;
  /**
   * Counts lines dropped since the writer last reported. Only non-blocking log increments it, and
   * the writer clears it.
   */
  private final AtomicInteger skipCount = new AtomicInteger(0);

  public AsyncLogger(PrintStream output, boolean block, int lineBufferSize) {
    
    this.logLines = new ArrayBlockingQueue<String>(lineBufferSize, true);
    this.block = block;
    
    // The task that will fill up the output stream.
    LoggerTask ioTask;
    // Only the non-blocking task gets the skip counter. Blocking mode never drops a line, so it
    // prints no skip report.
    if (this.block) {
      ioTask = new LoggerTask(this.logLines, output);
    } else {
      ioTask = new LoggerTask(this.logLines, output, this.skipCount);
    }
    
    // Start logger thread.
    this.executor = Executors.newSingleThreadExecutor();
    this.executor.execute(ioTask);
    
  }

  public final void stop() {
    this.executor.shutdownNow();
  }
  


  /**
   * Task that writes queued log lines to a {@link PrintStream}.
   */
  private static class LoggerTask implements Runnable {
    private final BlockingQueue<String> logLines;
    private final PrintStream outStream;
    private AtomicInteger skipCount;
    public LoggerTask(BlockingQueue<String> logLines, PrintStream outStream) {
      this.logLines = logLines;
      this.outStream = outStream;
      this.skipCount = null;
    }
    public LoggerTask(BlockingQueue<String> logLines, PrintStream outStream, AtomicInteger skipCount) {
      this.logLines = logLines;
      this.outStream = outStream;
      this.skipCount = skipCount;
    }
    @Override
    public void run() {
      String line;
      // Sized to the queue's full capacity (current size plus remaining room), the most one drain
      // can return, so the list never grows.
      List<String> writeBuffer = 
        new ArrayList<String>(this.logLines.size() + this.logLines.remainingCapacity());

      Thread thisThread = Thread.currentThread();

      while (!thisThread.isInterrupted()) {
        // Block until we get some data.
        try {
          line = this.logLines.take();
        } catch (InterruptedException e) {
          break;
        }

        // Drain rest of the queue into write buffer.
        writeBuffer.clear();
        // drainTo takes only what is queued at this moment, and the line from take is printed
        // first, so order is kept. Example: with A, B, C queued, take returns A and the drain
        // yields B, C.
        this.logLines.drainTo(writeBuffer);
        
        this.outStream.println(line);
        
        for (String s: writeBuffer) {
          this.outStream.println(s);
        }

        if (this.skipCount != null) {
          // getAndSet reads and clears in one step, so a drop counted by log during the report is
          // not lost and appears in the next one.
          int skipped = this.skipCount.getAndSet(0);
          if (skipped > 0) {
            this.outStream.println("[AsyncLogger] Skipped " + skipped + " lines due to heavy load.");
          }
        }

        this.outStream.flush();
      }
    }
  }

  
  
  public final void log(String tag, String logLine, LogLevel level) {
    if (level.logAtLevel(this.logLevel)) {
      String line = getLogLine(tag, logLine, level, System.currentTimeMillis());
      if (this.block) {
        try {
          // If interrupted while waiting for room, the line is lost; a stack trace is printed and
          // the interrupt status is set again for the caller.
          this.logLines.put(line);
        } catch (InterruptedException e) {
          // TODO handle exception
          e.printStackTrace();
          Thread.currentThread().interrupt();
        }
      } else {
        if (!this.logLines.offer(line)) {
          this.skipCount.incrementAndGet();
        }
      }
    }
  }
  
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
  
  public void setLogLevel(LogLevel level) {
    this.logLevel = level;
  }
  
  private String getLogLine(String tag, String text, LogLevel level, long timestamp) {
    String levelStr = level.toString();
    String stamp;
    // SimpleDateFormat is not thread-safe, and callers on several threads share this one.
    synchronized (this.timeformatter) {
      stamp = this.timeformatter.format(timestamp);
    }
    // The padding puts '[' in the same column for each level. <ERROR> is followed by three spaces,
    // <NORMAL> by two and <VERBOSE> by one.
    String prefix = 
      stamp + ": " +
      "<" + levelStr + "> " +
      AsyncLogger.PADDING[7 - levelStr.length()] +
      "[" + tag + "] ";

    if (text.indexOf('\n') < 0) {
      return prefix + text;
    } else {
      StringBuilder sb = new StringBuilder();
      boolean first = true;
      // Each line of multi-line text gets its own prefix. split drops trailing empty strings, so
      // "a", newline, "b", newline gives two prefixed lines joined by one newline, with none at
      // the end.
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
  
  
  public enum LogLevel {
    OFF,
    ERROR,
    NORMAL,
    VERBOSE,
    DEBUG;
    /**
     * True when this level's ordinal is at most the threshold's, so the declaration order is the
     * filter order. Example: with threshold NORMAL (2), ERROR (1) is logged and VERBOSE (3) is
     * not.
     */
    public final boolean logAtLevel(LogLevel level) {
      return (this.ordinal() <= level.ordinal());
    }
  }
  
	
}
