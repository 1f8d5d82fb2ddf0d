package app.purchase;

import android.util.Log;

/** The crash reporter's log: its notes go to the Android log. */
public final class CrashLogger {
  private static final CrashLogger LOGGER = new CrashLogger();

  public static CrashLogger getLogger() {
    return LOGGER;
  }

  public void log(String message) {
    Log.d("CrashEventEncoder", message);
  }
}
