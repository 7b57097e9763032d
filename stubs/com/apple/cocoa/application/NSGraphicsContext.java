// Stand-in for Cocoa's NSGraphicsContext: the Java2D context a view draws into, with a stack of saved states.
package com.apple.cocoa.application;

import java.awt.Graphics2D;
import java.util.ArrayDeque;

public class NSGraphicsContext {
    /**
     * One context is shared by every thread, unlike Cocoa, whose current context is per thread.
     */
    private static final NSGraphicsContext context = new NSGraphicsContext();
    private static Graphics2D graphics;
    private static final ArrayDeque<Graphics2D> saved = new ArrayDeque<Graphics2D>();

    public static NSGraphicsContext currentContext() { return context; }

    public void saveGraphicsState() {
        saved.push(graphics);
        graphics = (Graphics2D) graphics.create();
    }

    public void restoreGraphicsState() {
        if (saved.isEmpty()) return;
        graphics.dispose();
        graphics = saved.pop();
    }

    /** Stand-in only: the Java2D context that drawing goes to (y up), set by NSView while it draws (event thread only). */
    public static Graphics2D graphics() { return graphics; }
    public static void setGraphics(Graphics2D g) { graphics = g; }
}
