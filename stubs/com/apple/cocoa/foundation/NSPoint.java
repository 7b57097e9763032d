// Stand-in for Cocoa's NSPoint: an immutable point, y up; toString "{x, y}" as NSStringFromPoint writes it.
package com.apple.cocoa.foundation;

public class NSPoint {
    private final float x, y;

    public NSPoint() { this(0, 0); }
    public NSPoint(float x, float y) { this.x = x; this.y = y; }
    public float x() { return x; }
    public float y() { return y; }

    public static NSPoint fromString(String s) {
        try {
            String[] xy = s.trim().replaceAll("^\\{|\\}$", "").split(",");
            if (xy.length == 2) return new NSPoint(Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()));
        } catch (RuntimeException e) {}
        return new NSPoint();
    }

    static String text(float f) { return f == (int) f ? Integer.toString((int) f) : Float.toString(f); }
    public String toString() { return "{" + text(x) + ", " + text(y) + "}"; }
    public boolean equals(Object o) { return o instanceof NSPoint && ((NSPoint) o).x == x && ((NSPoint) o).y == y; }
    public int hashCode() { return Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y); }
}
