// Stand-in for Cocoa's NSRect: an immutable rectangle, origin at its bottom-left, y up.
package com.apple.cocoa.foundation;

public class NSRect {
    private final float x, y, width, height;

    public NSRect() { this(0, 0, 0, 0); }
    public NSRect(float x, float y, float width, float height) { this.x = x; this.y = y; this.width = width; this.height = height; }
    public NSRect(NSPoint origin, NSSize size) { this(origin.x(), origin.y(), size.width(), size.height()); }
    public float x() { return x; }
    public float y() { return y; }
    public float width() { return width; }
    public float height() { return height; }
    public NSPoint origin() { return new NSPoint(x, y); }
    public NSSize size() { return new NSSize(width, height); }
    public float midX() { return x + width / 2; }
    public float midY() { return y + height / 2; }
    public float maxX() { return x + width; }
    public float maxY() { return y + height; }
    private boolean isEmpty() { return width <= 0 || height <= 0; }

    // Like NSMouseInRect: half-open, the open side at the top of the view.
    public boolean containsPoint(NSPoint p, boolean flipped) {
        if (isEmpty() || p.x() < x || p.x() >= maxX()) return false;
        return flipped ? p.y() >= y && p.y() < maxY() : p.y() > y && p.y() <= maxY();
    }

    public boolean intersectsRect(NSRect r) {
        return !isEmpty() && !r.isEmpty() && x < r.maxX() && r.x < maxX() && y < r.maxY() && r.y < maxY();
    }

    public NSRect rectByOffsettingRect(float dx, float dy) { return new NSRect(x + dx, y + dy, width, height); }
    public NSRect rectByInsettingRect(float dx, float dy) { return new NSRect(x + dx, y + dy, width - 2 * dx, height - 2 * dy); }

    public NSRect rectByUnioningRect(NSRect r) {
        // With both rects empty this gives this rect back; NSUnionRect gives a zero rect.
        if (r.isEmpty()) return this;
        if (isEmpty()) return r;
        float x0 = Math.min(x, r.x), y0 = Math.min(y, r.y);
        return new NSRect(x0, y0, Math.max(maxX(), r.maxX()) - x0, Math.max(maxY(), r.maxY()) - y0);
    }

    public boolean equals(Object o) {
        if (!(o instanceof NSRect)) return false;
        NSRect r = (NSRect) o;
        return r.x == x && r.y == y && r.width == width && r.height == height;
    }
    public int hashCode() { return origin().hashCode() * 31 + size().hashCode(); }
}
