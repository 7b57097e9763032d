// Stand-in for Cocoa's NSFont: the system font is AWT's SansSerif at the same point size.
package com.apple.cocoa.application;

import java.awt.Font;

public class NSFont {
    private final Font font;

    private NSFont(int style, float size) { font = new Font("SansSerif", style, 1).deriveFont(size); }

    public static NSFont systemFontOfSize(float size) { return new NSFont(Font.PLAIN, size); }
    public static NSFont boldSystemFontOfSize(float size) { return new NSFont(Font.BOLD, size); }

    /** Stand-in only: the AWT font. */
    public Font awtFont() { return font; }
}
