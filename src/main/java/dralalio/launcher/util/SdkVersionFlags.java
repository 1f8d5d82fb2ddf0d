package dralalio.launcher.util;

import android.os.Build;

public class SdkVersionFlags {
  /**
   * Each flag is computed once when the class is initialised; SDK_INT does not change while the
   * process runs, so the values are fixed constants.
   */
  public static final boolean isAtLeastApi22 = Build.VERSION.SDK_INT >= 22;
  public static final boolean isAtLeastApi23 = Build.VERSION.SDK_INT >= 23;
  public static final boolean isAtLeastApi24 = Build.VERSION.SDK_INT >= 24;
  public static final boolean isAtLeastApi25 = Build.VERSION.SDK_INT >= 25;
  public static final boolean isAtLeastApi26 = Build.VERSION.SDK_INT >= 26;
  public static final boolean isAtLeastApi27 = Build.VERSION.SDK_INT >= 27;
  public static final boolean isAtLeastApi28 = Build.VERSION.SDK_INT >= 28;
  public static final boolean isAtLeastApi29 = Build.VERSION.SDK_INT >= 29;
  public static final boolean isAtLeastApi30 = Build.VERSION.SDK_INT >= 30;

  // The same flags under the names some callers use.
  /** Permissions are asked for at run time from API 23 on. */
  public static final boolean hasRuntimePermissions = isAtLeastApi23;
  public static final boolean isO = isAtLeastApi26;
  public static final boolean ATLEAST_Q = isAtLeastApi29;
  /** The notification menu opens the channel settings, which exist from API 26 on. */
  public static final boolean IS_SUPPORTED = isAtLeastApi26;
}
