// Stand-in for Cocoa's NSColor: calibrated RGB and alpha (0..1) over java.awt.Color; set() colours the current drawing.
package com.apple.cocoa.application;

import java.awt.Color;

public class NSColor {
    private final float red, green, blue, alpha;

    private NSColor(float red, float green, float blue, float alpha) {
        this.red = clamp(red); this.green = clamp(green); this.blue = clamp(blue); this.alpha = clamp(alpha);
    }

    private static float clamp(float f) { return Math.max(0, Math.min(1, f)); }

    public static NSColor blackColor() { return new NSColor(0, 0, 0, 1); }
    public static NSColor whiteColor() { return new NSColor(1, 1, 1, 1); }
    public static NSColor lightGrayColor() { return new NSColor(2 / 3f, 2 / 3f, 2 / 3f, 1); }
    public static NSColor darkGrayColor() { return new NSColor(1 / 3f, 1 / 3f, 1 / 3f, 1); }
    public static NSColor cyanColor() { return new NSColor(0, 1, 1, 1); }
    public static NSColor brownColor() { return new NSColor(0.6f, 0.4f, 0.2f, 1); }
    public static NSColor colorWithCalibratedRGB(float red, float green, float blue, float alpha) { return new NSColor(red, green, blue, alpha); }

    public void set() {
        if (NSGraphicsContext.graphics() != null) NSGraphicsContext.graphics().setColor(awtColor());
    }

    /**
     * The name is ignored and the same colour comes back, so this never converts and never gives
     * null, unlike Cocoa, which converts to the named colour space or returns null.
     */
    public NSColor colorUsingColorSpaceName(String name) { return this; }
    public float redComponent() { return red; }
    public float greenComponent() { return green; }
    public float blueComponent() { return blue; }
    public float alphaComponent() { return alpha; }
    public float brightnessComponent() { return Math.max(red, Math.max(green, blue)); }

    /** Stand-in only: the AWT colour. */
    public Color awtColor() { return new Color(red, green, blue, alpha); }
}
