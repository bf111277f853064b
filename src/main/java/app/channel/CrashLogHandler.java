/*
 * Records an uncaught exception as a text file holding the time, process id, thread name and stack
 * trace, before the exception reaches any earlier handler.
 */
package app.channel;

import android.os.Process;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.lantevik.oronbox.MainActivity;

public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {
  public final File logDirectory;

  public CrashLogHandler(File logDirectory, MainActivity activity) {
    this.logDirectory = logDirectory;
  }

  // Writes the crash to a log file, then hands over to the previous handler or kills the process.
  @Override
  public final void uncaughtException(Thread thread, Throwable e) {
    StringWriter stackTrace = new StringWriter();
    e.printStackTrace(new PrintWriter(stackTrace));
    // The file name carries the millisecond time and the process id, so crashes at different
    // moments or in different processes land in separate files.
    MainActivity.writeTextFile(
        new File(logDirectory, "oronbox-native-crash-" + System.currentTimeMillis() + "-" + Process.myPid() + ".log"),
        "OronBox native uncaught exception\ntime: " + System.currentTimeMillis() + "\nprocess: " + Process.myPid()
            + "\nthread: " + thread.getName() + "\n\n" + stackTrace.toString()
    );
    Thread.UncaughtExceptionHandler originalHandler = MainActivity.previousExceptionHandler;
    if (originalHandler != null) {
      originalHandler.uncaughtException(thread, e);
      return;
    }
    // Reached only when no earlier handler was saved: the process is killed, and exit(10) follows
    // in case that call returns.
    Process.killProcess(Process.myPid());
    Runtime.getRuntime().exit(10);
  }
}
