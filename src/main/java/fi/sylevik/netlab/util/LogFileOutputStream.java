package fi.sylevik.netlab.util;

import fi.sylevik.netlab.net.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log file output stream that ensures only a set amount of 
 * output logs are saved.
 */
public class LogFileOutputStream extends OutputStream {

  // Size of the current log file.
  private long cur_size;

  // The output stream.
  private FileOutputStream fout;
  
  /**
   * files is a ring of fileCount slots and cur_file is the slot being written. The first file goes
   * to slot 1, because the index is advanced before each file is created.
   */
  private boolean keep_boot;
  private boolean boot_written;
  private File dir;
  private File[] files;
  private int cur_file;
  private String name_prefix;
  private String name_ext;
  private long max_size;
  
  private boolean align_newline;
  
  /**
   * Create new log file output stream with the given name
   * prefix, ending and log file limit.
   * @param prefix Log filename prefix. Optional, can be <code>null</code>.
   * @param extension Log filename extension. Optional, can be <code>null</code>.
   * @param directory Log file directory.
   * @param fileCount Number of log files to write.
   * @param fileSize Maximum size of a single log file in bytes.
   * @param bootLog Flag to notify if the first created log file represents
   *                the boot log and should be saved (no restarting).
   * @param alignOnNewLine If true, create the next log file on a newline char.
   */
  public LogFileOutputStream(
    String prefix, 
    String extension,
    File directory,
    int fileCount, long fileSize, boolean bootLog, boolean alignOnNewLine) throws Exception {

    if (prefix == null) {
      prefix = "";
    }
    if (extension == null) {
      extension = "";
    }
    if (fileCount <= 0) {
      throw new Exception("File count cannot be <= 0.");
    }
    if (fileSize <= 0) {
      throw new Exception("File size cannot be <= 0.");
    }

    this.keep_boot = bootLog;
    this.boot_written = false;
    this.dir = directory;
    this.files = new File[fileCount];
    this.cur_file = 0;
    this.name_prefix = prefix;
    this.name_ext = extension;
    this.max_size = fileSize;
    this.align_newline = alignOnNewLine;

    // Setup the first stream.
    setupNextStream();
    
  }
  
  @Override
  public void write(int b) throws IOException {
    
    // Create next file if past limit and of supported type (newline etc.)
    if (this.cur_size > this.max_size && (!this.align_newline || b == '\n')) {
      setupNextStream();
      this.cur_size = 0;
    }

    // Write byte.
    fout.write(b);
    this.cur_size += 1;
    
  }
  
  @Override
  public void close() throws IOException {
    fout.close();
  }
  
  // Setup the next file. Create the FileOutputStream
  // and keep the boot log if requested.
  private void setupNextStream() throws IOException {
    
    // Close current stream, if exists.
    if (fout != null) {
      fout.flush();
      fout.close();
    }
    
    // On the first roll-over the finished first file gets a "boot-" name and its slot is emptied,
    // so rotation never deletes it, even if the rename fails.
    if (!this.boot_written && this.keep_boot) {
      // The very first log. Save it to a 'boot-prefixed' file.
      if (this.files[this.cur_file] != null) {
        File destination = new File(this.dir, "boot-" + this.files[this.cur_file].getName());
        if (!this.files[this.cur_file].renameTo(destination)) {
          Util.log_error("Failed to move file '" + 
            this.files[this.cur_file].getAbsolutePath() +
            "' to '" + destination.getAbsolutePath() + "'.", this);
        }
        this.files[this.cur_file] = null;
        this.boot_written = true;
      }
    }

    // Increment log file number and create new file object.
    this.cur_file = this.cur_file + 1;
    if (this.cur_file >= this.files.length) {
      this.cur_file = 0;
    }

    // Remove current log file.
    if (this.files[this.cur_file] != null && this.files[this.cur_file].exists()) {
      if (!this.files[this.cur_file].delete()) {
        Util.log_error("Failed to delete file '" + 
          this.files[this.cur_file].getAbsolutePath() + "'.", this);
      }
    }

    // Create the log filename. If a file with the current timestamp exists, 
    // append a counter until an unused name is found.
    int c = 0;
    // Names have one-second resolution; another file in the same second gets "-1", then "-2", e.g.
    // 100504-120115-1.
    do {
      String timestamp = new SimpleDateFormat("yyMMdd-HHmmss").format(new Date());
      this.files[this.cur_file] = new File(this.dir,
        this.name_prefix +
        timestamp +
        ((c>0) ? "-" + c : "") +
        this.name_ext);
      c += 1;
    } while (this.files[this.cur_file].exists());

    // Create the output stream.
    this.fout = new FileOutputStream(this.files[this.cur_file]);

  }
  
  
}
