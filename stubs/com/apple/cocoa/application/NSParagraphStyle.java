// Stand-in for Cocoa's NSParagraphStyle: only the alignment (0 left, 1 right, 2 centre).
package com.apple.cocoa.application;

public class NSParagraphStyle {
    /**
     * Starts left (0), not Cocoa's natural.
     */
    int alignment;

    public static NSParagraphStyle defaultParagraphStyle() { return new NSParagraphStyle(); }
    public int alignment() { return alignment; }
}
