/*
 * Stores a mutable float width and height, compares them by exact value and prints them as width x
 * height.
 */
package app.purchase;

/**
 * Holds a width and height pair.
 */
public class Size {

    private float width;
    private float height;

    public Size() {
        // A size built with no arguments is 1 by 1, so its toString gives 1.0x1.0.
        this(1f, 1f);
    }

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public boolean matches(float width, float height) {
        // Exact float comparison with no tolerance, so values that differ only by rounding do not
        // match.
        return this.width == width && this.height == height;
    }

    @Override public String toString() {
        return getWidth() + "x" + getHeight();
    }
}
