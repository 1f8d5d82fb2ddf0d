/*
 * Estimates how far a drawable should be shrunk. It renders the drawable into one shared
 * alpha-only bitmap and records each row's leftmost and rightmost pixel above an alpha cutoff. It
 * then widens those edges into a convex outline and compares the outline's area with a target that
 * depends on how much of its bounding box it fills. Callers share one lazily built instance, and
 * computeScale is synchronized because the bitmap, pixel copy and row arrays are reused on every
 * call.
 */
package dralalio.launcher.icon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IconScaleEstimator {
    private static IconScaleEstimator instance;
    private static final Object LOCK = new Object();

    private final int size;
    private final Bitmap bitmap;
    private final byte[] pixels;
    private final Canvas canvas;

    private final float[] rowStarts;
    private final float[] rowEnds;

    /**
     * Only the first caller's maxSize takes effect; later values are ignored once the instance
     * exists.
     */
    public static IconScaleEstimator getInstance(final int maxSize) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new IconScaleEstimator(maxSize);
            }
        }

        return instance;
    }

    private IconScaleEstimator(final int maxSize) {
        // The canvas is twice maxSize per side, e.g. maxSize 48 gives a 96x96 bitmap. ALPHA_8 uses
        // one byte per pixel, so pixels holds size*size bytes.
        size = maxSize * 2;

        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ALPHA_8);
        canvas = new Canvas(bitmap);
        pixels = new byte[size * size];

        rowStarts = new float[size];
        rowEnds = new float[size];
    }

    // Replaces the edge positions between top and bottom by their convex hull
    private static void extendEdge(final float[] positions, final int direction, final int top, final int bottom) {
        // a[k] holds the slope of the hull segment that starts at row k. Rows at -1 are skipped,
        // but the fill loop interpolates over them. Worked left edge (direction 1) 2,5,2: the
        // slope turns from 3 to -3, j backs up to top, and the rows become 2,2,2.
        final float[] a = new float[positions.length - 1];
        float m = Float.MAX_VALUE;
        int j = -1;
        for (int i = top + 1; i <= bottom; i += 1) {
            if (positions[i] <= -1f) {
                continue;
            }
            if (m == Float.MAX_VALUE) {
                j = top;
            } else {
                float nm = (positions[i] - positions[j]) / (i - j);
                // A turn against direction breaks convexity, so earlier hull points are dropped
                // until the slope from j fits a[j] or j reaches top.
                if ((nm - m) * direction < 0) {
                    do {
                        if (j <= top) {
                            break;
                        }
                        j -= 1;
                    } while (!(((positions[i] - positions[j]) / (i - j) - a[j]) * direction >= 0));
                }
            }
            m = (positions[i] - positions[j]) / (i - j);
            for (int k = j; k < i; k += 1) {
                a[k] = m;
                positions[k] = positions[j] + (k - j) * m;
            }
            j = i;
        }
    }

    public synchronized float computeScale(final Drawable body) {
        final int width;
        final int height;
        {
            // A drawable larger than the canvas is scaled to fit while keeping its aspect ratio,
            // e.g. 192x96 with size 96 becomes 96x48.
            final int rawWidth = body.getIntrinsicWidth();
            final int rawHeight = body.getIntrinsicHeight();

            if (rawWidth > 0 && rawHeight > 0) {
                if (rawWidth > size || rawHeight > size) {
                    final int max = Math.max(rawWidth, rawHeight);
                    width = rawWidth * size / max;
                    height = size * rawHeight / max;
                } else {
                    width = rawWidth;
                    height = rawHeight;
                }
            } else {
                // A missing or oversized intrinsic dimension falls back to the full canvas side.
                width = rawWidth > 0 && rawWidth <= size ? rawWidth : size;
                height = rawHeight > 0 && rawHeight <= size ? rawHeight : size;
            }
        }

        // The shared bitmap still holds the previous drawable, so it is cleared first.
        bitmap.eraseColor(0x00000000);

        body.setBounds(0, 0, width, height);
        body.draw(canvas);

        final ByteBuffer buffer = java.nio.ByteBuffer.wrap(pixels);
        ((Buffer) buffer).rewind();
        bitmap.copyPixelsToBuffer(buffer);

        int left = size + 1;
        int right = -1;
        int top = -1;
        int bottom = -1;

        {
            // Bitmap rows are size bytes wide, so the bytes past width are skipped at each row
            // end.
            final int pixelOffset = size - width;
            int position = 0;
            for (int y = 0; y < height; y += 1) {
                int tmpLeft = -1;
                int tmpRight = -1;
                for (int x = 0; x < width; x += 1) {
                    // Only alpha above 40 of 255 counts as part of the shape.
                    if ((pixels[position] & 0xFF) > (byte) 0x28) {
                        if (tmpLeft == -1) {
                            tmpLeft = x;
                        }
                        tmpRight = x;
                    }
                    position += 1;
                }
                position += pixelOffset;

                // Rows with no counted pixel keep -1, which extendEdge and the coverage loop treat
                // as empty.
                rowStarts[y] = tmpLeft;
                rowEnds[y] = tmpRight;
                if (tmpLeft == -1) {
                    continue;
                }
                if (top == -1) {
                    top = y;
                }
                left = Math.min(left, tmpLeft);
                right = Math.max(right, tmpRight);
                bottom = y;
            }
        }

        // Nothing was drawn above the cutoff, so no shrinking is applied.
        if (top == -1 || right == -1) {
            return 1;
        }

        extendEdge(rowStarts, 1, top, bottom);
        extendEdge(rowEnds, -1, top, bottom);

        // The +1 counts both end pixels of each row.
        float coverageInHull = 0f;
        for (int y = 0; y < height; y += 1) {
            if (rowStarts[y] > -1f) {
                coverageInHull += rowEnds[y] - rowStarts[y] + 1;
            }
        }

        final float convexHullScale;
        {
            final int hullWidth = right + 1 - left;
            final int hullHeight = bottom + 1 - top;
            // Share of the bounding box that the hull covers
            final float hullCoverage = coverageInHull / (hullHeight * hullWidth);
            // π/4 is the share of a square covered by its inscribed circle. Both branches give
            // 0.6597 there, and a full square (coverage 1) gets 0.6233.
            if (hullCoverage < (float) Math.PI / 4) {
                convexHullScale = 0.6597222f;
            } else {
                convexHullScale = (1f - hullCoverage) * 0.16988818f + 0.6232639f;
            }
        }

        final float relCoverage = coverageInHull / (width * height);
        // Area shrinks with the square of the scale, so a full square gives sqrt(0.6233) ≈ 0.79.
        return relCoverage > convexHullScale ? (float) Math.sqrt(convexHullScale / relCoverage) : 1;
    }
}
