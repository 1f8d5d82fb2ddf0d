/*
 * Builds rectangular drawables in which one color fades from transparent to its own alpha in a
 * direction chosen by gravity. Results go into a static 10-entry LRU cache keyed by color, steps
 * and gravity, so callers passing equal arguments share one Drawable instance.
 */
package dralalio.launcher.ui;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.LruCache;
import android.view.Gravity;

import dralalio.launcher.util.MathUtils;

public class GradientDrawableCache {
    private static final LruCache<String, Drawable> drawableCache = new LruCache<>(10);

    public static Drawable getGradientDrawable(int color, int steps, int gravity) {
        // The key holds steps before clamping, so steps 0, 1 and 2 get separate entries with
        // identical gradients.
        String hash = color + "," + steps + "," + gravity;

        Drawable drawable = drawableCache.get(hash);
        if(drawable != null) {
            return drawable;
        }

        // At least two steps, so the divisor (steps - 1) below is never zero
        steps = Math.max(steps, 2);

        PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.setShape(new RectShape());

        final int[] colors = new int[steps];

        final int cr = Color.red(color);
        final int cg = Color.green(color);
        final int cb = Color.blue(color);
        final int ca = Color.alpha(color);

        for(int i = 0; i < steps; ++i) {
            float t = 1.0f * i / (steps - 1);
            // Cubing makes the alpha rise slowly and then sharply: with steps 4 and alpha 255, t
            // is 0, 1/3, 2/3, 1 and the alphas are 0, 9, 75, 255.
            t = (float) Math.pow(t, 3);
            colors[i] = Color.argb((int) (ca * MathUtils.INSTANCE.clamp(0, 1, t)), cr, cg, cb);
        }

        float cx0 = 0, cy0 = 0, cx1 = 0, cy1 = 0;

        // The gradient runs from point 0 to point 1, so the gravity side gets the last, most
        // opaque color; LEFT sets the start at the right edge and the end at x 0.
        switch(gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT: {
                cx0 = 1;
                break;
            }
            case Gravity.RIGHT: {
                cx1 = 1;
                break;
            }
        }

        switch(gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP: {
                cy0 = 1;
                break;
            }
            case Gravity.BOTTOM: {
                cy1 = 1;
                break;
            }
        }

        // Final copies let the anonymous shader factory capture these values.
        final float fcx0 = cx0, fcy0 = cy0, fcx1 = cx1, fcy1 = cy1;

        // The factory receives the drawable's current size, so the gradient stretches to whatever
        // bounds the drawable is given.
        paintDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(
                        width * fcx0, height * fcy0, width * fcx1, height * fcy1, colors, null, Shader.TileMode.CLAMP
                );
            }
        });
        drawableCache.put(hash, paintDrawable);
        return paintDrawable;
    }
}
