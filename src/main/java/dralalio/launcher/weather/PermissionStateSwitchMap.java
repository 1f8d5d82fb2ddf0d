package dralalio.launcher.weather;

import app.purchase.PermissionState;

/**
 * Maps {@link PermissionState} ordinals to the case labels of a switch over it.
 */
public final class PermissionStateSwitchMap {
  /**
   * Sized from values(), so every ordinal has a slot. Constants without a line below keep 0, which
   * matches no case label.
   */
  public static final int[] $SwitchMap$app$purchase$PermissionState = new int[PermissionState.values().length];

  static {
    // Case labels start at 1 so that 0 stays free for unmapped constants.
    $SwitchMap$app$purchase$PermissionState[PermissionState.GRANTED.ordinal()] = 1;
    $SwitchMap$app$purchase$PermissionState[PermissionState.DENIED_ONCE.ordinal()] = 2;
    $SwitchMap$app$purchase$PermissionState[PermissionState.DENIED_FOREVER.ordinal()] = 3;
  }
}
