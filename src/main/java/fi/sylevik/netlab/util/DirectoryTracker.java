/*
 * Polls one directory on a java.util.Timer and tells registered callbacks which entries appeared
 * or disappeared since the previous poll. The timer task and the tracker share the knownEntries
 * map as a mark-and-sweep set. Each poll marks every entry stale, marks listed entries live, then
 * removes and reports those still stale. Callbacks run on the timer thread, removals first.
 * Polling begins only with start, and stop cancels it.
 */
package fi.sylevik.netlab.util;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class DirectoryTracker {

  private final Map<File, Boolean> knownEntries = new LinkedHashMap<File, Boolean>();
  /**
   * Copy-on-write lists iterate over a snapshot, so a callback may add or remove callbacks while
   * it is being notified.
   */
  private final List<NewEntryCallback> newEntryCallbacks = new CopyOnWriteArrayList<NewEntryCallback>();
  private final List<RemovedEntryCallback> removedEntryCallbacks = new CopyOnWriteArrayList<RemovedEntryCallback>();

  private File directory;
  private DirectoryCheckerTask timerTask;
  private Timer checkTimer;
  private long pollPeriod;
  
  public DirectoryTracker(File directory, long pollPeriod) {
    this.directory = directory;
    this.timerTask = new DirectoryCheckerTask(this.directory, this.knownEntries);
    this.pollPeriod = pollPeriod;
  }
  
  public void start(boolean delta, boolean daemon) {
    if (this.timerTask != null) {
      this.timerTask.cancel();
    }
    if (this.checkTimer != null) {
      this.checkTimer.cancel();
    }
    // With delta, the map is seeded with the current listing, so the first poll reports only later
    // changes. Without it, that first poll reports every entry already present as new, except
    // entries the map kept from an earlier start.
    if (delta) {
      initializeMap(this.directory, this.knownEntries);
    }
    this.timerTask = new DirectoryCheckerTask(this.directory, this.knownEntries);
    // A cancelled Timer or TimerTask cannot be scheduled again, so each start creates new ones.
    // daemon decides whether the timer thread keeps the JVM running.
    this.checkTimer = new Timer("DirectoryTracker timer", daemon);
    this.checkTimer.scheduleAtFixedRate(this.timerTask, 0, this.pollPeriod);
  }
  
  public void stop() {
    if (this.timerTask != null) {
      this.timerTask.cancel();
    }
    if (this.checkTimer != null) {
      this.checkTimer.cancel();
    }
  }
  
  public void addNewEntryCallback(NewEntryCallback callback) {
    // A callback that is already registered is not added again, so it is notified once per event.
    if (!this.newEntryCallbacks.contains(callback)) {
      this.newEntryCallbacks.add(callback);
    }
  }

  public void removeNewEntryCallbacks() {
    this.newEntryCallbacks.clear();
  }
  
  public void removeNewEntryCallback(NewEntryCallback callback) {
    this.newEntryCallbacks.remove(callback);
  }
  
  public void addRemovedEntryCallback(RemovedEntryCallback callback) {
    if (!this.removedEntryCallbacks.contains(callback)) {
      this.removedEntryCallbacks.add(callback);
    }
  }
  
  public void removeRemovedEntryCallback(RemovedEntryCallback callback) {
    this.removedEntryCallbacks.remove(callback);
  }

  public void removeRemovedEntryCallbacks() {
    this.removedEntryCallbacks.clear();
  }
  
  protected void invokeNewEntryCallbacks(File entry) {
    for (NewEntryCallback cb : this.newEntryCallbacks) {
      cb.newEntry(this, entry);
    }
  }

  protected void invokeRemovedEntryCallbacks(File entry) {
    for (RemovedEntryCallback cb : this.removedEntryCallbacks) {
      cb.removedEntry(this, entry);
    }
  }
  
  public interface NewEntryCallback {
    public void newEntry(DirectoryTracker tracker, File entry); 
  }
  
  public interface RemovedEntryCallback {
    public void removedEntry(DirectoryTracker tracker, File entry);
  }
  
  /**
   * Both lists may be empty, in which case no callback runs.
   */
  private void updated(List<File> newEntries, List<File> removedEntries) {
    for (File f : removedEntries) {
      invokeRemovedEntryCallbacks(f);
    }
    for (File f : newEntries) {
      invokeNewEntryCallbacks(f);
    }
  }
  
  private void initializeMap(File directory, Map<File, Boolean> knownEntries) {
    File[] files = directory.listFiles();
    if (files == null) {
      throw new IllegalArgumentException(
        "Path '" + directory.getAbsolutePath() + "' is not a directory.");
    }
    for (File f : files) {
      knownEntries.put(f, true);
    }
  }

  private class DirectoryCheckerTask extends TimerTask {
    private File directory;
    private Map<File, Boolean> known;
    public DirectoryCheckerTask(File directory, Map<File, Boolean> knownEntries) {
      this.directory = directory;
      this.known = knownEntries;
    }
    @Override
    public void run() {
      File[] files = this.directory.listFiles();
      if (files == null) {
        // Thrown on the timer thread, this ends that thread and with it all further polling.
        throw new IllegalArgumentException(
          "Path '" + this.directory.getAbsolutePath() + "' is not a directory.");
      }
      List<File> newEntries = new LinkedList<File>();
      List<File> removedEntries = new LinkedList<File>();
      // Set all as stale.
      setAllStale(this.known);
      // Put items in the map if they don't exist in it
      // but list them as new.
      for (File f : files) {
        // Entries not yet in the map are new. put then sets every listed entry, old or new, back
        // to live.
        if (!this.known.containsKey(f)) {
          newEntries.add(f);
        }
        // Add or update. Set old status to non-stale.
        this.known.put(f, true);
      }
      // Find stale entries.
      Set<Map.Entry<File, Boolean>> entries = this.known.entrySet();
      Iterator<Map.Entry<File, Boolean>> iterator = entries.iterator();
      while (iterator.hasNext()) {
        Map.Entry<File, Boolean> entry = iterator.next();
        // An entry still false was not in this listing. Example: with known {a, b} and listing {b,
        // c}, c is reported new and a stays stale and is removed.
        if (!entry.getValue()) {
          removedEntries.add(entry.getKey());
        }
      }
      // Removal waits until iteration ends, because removing through the map during entrySet
      // iteration would throw ConcurrentModificationException.
      for (File f : removedEntries) {
        this.known.remove(f);
      }
      // Notify.
      updated(newEntries, removedEntries);
    }
    private void setAllStale(Map<File, Boolean> entryMap) {
      Set<Map.Entry<File, Boolean>> entries = entryMap.entrySet();
      for (Map.Entry<File, Boolean> entry : entries) {
        entry.setValue(false);
      }
    }
  }

  
}
