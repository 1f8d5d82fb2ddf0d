/*
 * Reads one color from the context's current theme for a single attribute, falling back to 0 when
 * the theme does not supply one.
 */
package dralalio.launcher.util;

import android.content.Context;
import android.content.res.TypedArray;

public class ThemeColorUtils {
  public static int resolveThemeColor(Context context, int attribute) {
    TypedArray typedArray =
        context.obtainStyledAttributes(new int[] {attribute});
    int color = typedArray.getColor(0, 0);
    typedArray.recycle();
    return color;
  }
}
