/*
 * Appends timestamped messages to a log file beside a given import file, named by that file's path
 * plus ".log". Each call builds a java.util.logging Logger keyed by the path, attaches an
 * appending FileHandler with a compact formatter, writes one record, then flushes, closes and
 * detaches the handler. The method is synchronized so that one call's handler setup and teardown
 * never overlap another's. Any exception is dropped, so logging never reaches the caller.
 */
package eu.gartario.esub.iuclid.util;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

@ApplicationScoped
public class JobLogger {
  public void log(Path importFile, String message) {
    log(importFile, Level.INFO, message);
  }
  
  public synchronized void log(Path importFile, Level l, String message) {
    // A fresh handler is opened and closed for every message so no file handle stays open.
    try {
      FileLogger fileLogger = new FileLogger(importFile);
      fileLogger.logger.log(l, message);
      fileLogger.fileHandler.flush();
      fileLogger.fileHandler.close();
      // Logger.getLogger returns the same logger for the same path, so without this later calls
      // would stack handlers, including closed ones.
      fileLogger.logger.removeHandler(fileLogger.fileHandler);
    } catch (Exception e) {
    }
  }
  
  private class FileLogger {
    private final Logger logger;
    private final FileHandler fileHandler;
    
    public FileLogger(Path eFile) throws SecurityException, IOException {
      this.logger = Logger.getLogger(eFile.toString());
      // True opens in append mode, so each call adds to the existing log instead of truncating it.
      this.fileHandler = new FileHandler(eFile.toString()+".log", true);
      fileHandler.setFormatter(new SimpleFormatter() {
        // Gives date, time with milliseconds, level cut to four characters (WARNING prints as
        // WARN), the message, then a line break.
        private static final String format = "%1$tF %1$tT.%1$tL %2$.4s %3$s %n";

        @Override
        public synchronized String format(LogRecord lr) {
          return String.format(format, new Date(lr.getMillis()), lr.getLevel().getLocalizedName(),
              lr.getMessage());
        }
      });
      this.logger.addHandler(fileHandler);
      // Keeps records out of the parent handlers, such as the console.
      this.logger.setUseParentHandlers(false);
    }
  }
}
