// Stand-in for Cocoa's NSView, over Swing: keeps its Cocoa frame (y up) and shows itself with a Swing component that lays out the subviews with y flipped, paints through drawRect with a y-up Graphics2D, and turns mouse and key events into NSEvents.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import java.awt.*;
import java.awt.event.*;
import java.util.Vector;
import javax.swing.*;
import javax.swing.event.*;
import javax.swing.text.JTextComponent;

public class NSView {
    static { NSApplication.sharedApplication(); } // sets the Swing look before the first component
    private volatile NSRect frame;
    private volatile NSView superview;
    /** Set on a window's content view. */
    volatile NSWindow window;
    private final Vector subviews = new Vector();
    final JComponent comp = new Pane();
    /** Set while the stand-in itself updates a Swing control, so that the control's listeners stay quiet. */
    boolean quiet;

    public NSView() { this(new NSRect()); }
    public NSView(NSRect frame) {
        this.frame = frame;
        comp.setSize(Math.round(frame.width()), Math.round(frame.height()));
    }

    public NSRect frame() { return frame; }
    public NSRect bounds() { NSRect f = frame; return new NSRect(0, 0, f.width(), f.height()); }
    public void setFrame(NSRect frame) {
        NSRect old = this.frame, filled = new NSRect(0, 0, old.width(), old.height());
        this.frame = frame;
        float dw = frame.width() - old.width(), dh = frame.height() - old.height();
        // like the sizable views of a nib: tables, texts and a subview filling this one keep their margins
        if (dw != 0 || dh != 0)
            for (Object o : subviews.toArray()) {
                NSRect f = ((NSView) o).frame;
                if (o instanceof NSTableView || o instanceof NSText || f.equals(filled))
                    ((NSView) o).setFrame(new NSRect(f.x(), f.y(), Math.max(0, f.width() + dw), Math.max(0, f.height() + dh)));
            }
        NSApplication.edt(this::layout);
    }
    public void setFrameOrigin(NSPoint origin) { setFrame(new NSRect(origin, frame.size())); }
    public void setFrameSize(NSSize size) { setFrame(new NSRect(frame.origin(), size)); }

    public void addSubview(NSView view) {
        view.removeFromSuperview();
        view.superview = this;
        subviews.add(view);
        NSApplication.edt(view::attach);
    }
    public void removeFromSuperview() {
        NSView s = superview;
        if (s == null) return;
        s.subviews.remove(this);
        superview = null;
        NSApplication.edt(this::attach);
    }
    public NSView superview() { return superview; }
    public NSWindow window() {
        NSView v = this;
        while (v.superview != null) v = v.superview;
        return v.window;
    }

    /**
     * False does nothing here; in Cocoa it clears a pending redisplay.
     */
    public void setNeedsDisplay(boolean flag) { if (flag) comp.repaint(); }
    public void setNeedsDisplay(NSRect rect) { comp.repaint(flip(rect, frame.height())); }
    public void displayRect(NSRect rect) {
        // Off the event thread the drawing is only scheduled; Cocoa's displayRect draws before it
        // returns.
        if (SwingUtilities.isEventDispatchThread()) comp.paintImmediately(flip(rect, frame.height()));
        else comp.repaint(flip(rect, frame.height()));
    }
    public void drawRect(NSRect rect) {}
    public boolean isOpaque() { return false; }
    public boolean acceptsFirstResponder() { return false; }
    public boolean acceptsFirstMouse(NSEvent e) { return false; }

    // Unhandled events go up to the superview, then the window, as Cocoa's responder chain does.
    public void mouseDown(NSEvent e) { NSView s = superview; if (s != null) s.mouseDown(e); }
    public void rightMouseDown(NSEvent e) { NSView s = superview; if (s != null) s.rightMouseDown(e); }
    public void keyDown(NSEvent e) {
        NSView s = superview;
        if (s != null) s.keyDown(e);
        else if (window() != null) window().keyDown(e);
    }

    public NSPoint convertPointFromView(NSPoint p, NSView from) {
        NSPoint a = from == null ? new NSPoint() : from.originInWindow(), b = originInWindow();
        return new NSPoint(p.x() + a.x() - b.x(), p.y() + a.y() - b.y());
    }
    private NSPoint originInWindow() {
        float x = 0, y = 0;
        for (NSView v = this; v.superview != null; v = v.superview) {
            x += v.frame.x();
            y += v.frame.y();
        }
        return new NSPoint(x, y);
    }

    /** Stand-in only: the Swing component that shows this view. */
    public JComponent component() { return comp; }

    /** A rect, y up in a space of height h, in Swing's y-down coordinates. */
    static Rectangle flip(NSRect r, float h) {
        int x = (int) Math.floor(r.x()), y = (int) Math.floor(h - r.maxY());
        return new Rectangle(x, y, (int) Math.ceil(r.maxX()) - x, (int) Math.ceil(h - r.y()) - y);
    }

    // Event thread: the Swing side follows the frames of this view and of its subviews (their y depends on this height).
    void layout() {
        NSView s = superview;
        if (s != null) comp.setBounds(flip(frame, s.frame.height()));
        else comp.setSize(Math.round(frame.width()), Math.round(frame.height()));
        for (Object v : subviews.toArray()) ((NSView) v).comp.setBounds(flip(((NSView) v).frame, frame.height()));
        comp.revalidate();
        comp.repaint();
    }

    // Event thread: puts the component where the Cocoa tree says (later subviews on top).
    private void attach() {
        NSView s = superview;
        Container want = s == null ? null : s.comp, now = comp.getParent();
        if (now != want) {
            if (now != null) {
                now.remove(comp);
                Rectangle r = comp.getBounds();
                now.repaint(r.x, r.y, r.width, r.height);
            }
            if (want != null) want.add(comp, 0);
        }
        if (s != null) {
            comp.setBounds(flip(frame, s.frame.height()));
            comp.revalidate();
            comp.repaint();
        }
    }

    /** Runs r after each edit of t that the stand-in did not make itself. */
    void onEdit(JTextComponent t, Runnable r) {
        t.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { if (!quiet) r.run(); }
            public void removeUpdate(DocumentEvent e) { if (!quiet) r.run(); }
            public void changedUpdate(DocumentEvent e) {}
        });
    }
    /** Event thread: shows s in t without waking its listeners. */
    void setText(JTextComponent t, String s) {
        if (t.getText().equals(s)) return;
        quiet = true;
        t.setText(s);
        quiet = false;
    }

    /** The first view, depth first from this one, that accepts being first responder (Cocoa's automatic key view). */
    NSView keyView() {
        if (acceptsFirstResponder()) return this;
        for (Object v : subviews.toArray()) {
            NSView k = ((NSView) v).keyView();
            if (k != null) return k;
        }
        return null;
    }

    // The clicked view, or the first above it that accepts, becomes first responder (a see-through overlay doesn't keep it).
    private void press(MouseEvent e) {
        for (NSView v = this; v != null; v = v.superview)
            if (v.acceptsFirstResponder()) {
                if (v.window() != null) v.window().makeFirstResponder(v);
                else v.comp.requestFocusInWindow();
                break;
            }
        NSView top = this;
        while (top.superview != null) top = top.superview;
        Point p = SwingUtilities.convertPoint(comp, e.getPoint(), top.comp);
        NSEvent ev = new NSEvent(new NSPoint(p.x, top.comp.getHeight() - p.y), NSEvent.flags(e), null);
        if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) rightMouseDown(ev);
        else if (SwingUtilities.isLeftMouseButton(e)) mouseDown(ev);
    }

    private class Pane extends JComponent {
        Pane() {
            addMouseListener(new MouseAdapter() {
                // Only presses reach the view. mouseUp and mouseDragged are never sent, and
                // middle-button presses are dropped, unlike in Cocoa.
                public void mousePressed(MouseEvent e) { press(e); }
            });
            addKeyListener(new KeyAdapter() {
                public void keyTyped(KeyEvent e) { // Ctrl and Meta keys are the menus' key equivalents
                    int f = NSEvent.flags(e);
                    if ((f & (NSEvent.ControlKeyMask | NSEvent.CommandKeyMask)) == 0) NSView.this.keyDown(new NSEvent(null, f, String.valueOf(e.getKeyChar())));
                }
            });
        }
        public boolean isOpaque() { return NSView.this.isOpaque(); }
        public boolean isFocusable() { return acceptsFirstResponder(); }
        public boolean isOptimizedDrawingEnabled() { return false; }

        protected void paintComponent(Graphics g) {
            int h = getHeight();
            Rectangle c = g.getClipBounds();
            if (c == null) c = new Rectangle(0, 0, getWidth(), h);
            Graphics2D g2 = (Graphics2D) g.create(), old = NSGraphicsContext.graphics();
            g2.translate(0, h);
            g2.scale(1, -1);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            NSGraphicsContext.setGraphics(g2);
            try {
                drawRect(new NSRect(c.x, h - c.y - c.height, c.width, c.height));
            } finally {
                NSGraphicsContext.setGraphics(old);
                g2.dispose();
            }
        }
    }
}
