// Stand-in for Cocoa's NSWindow, over Swing: a JFrame with the main menu's menu bar (a JDialog owned by the document window once it is shown as a sheet), made when first shown; its frame is the content rect in screen coordinates, y up from the screen's bottom.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import java.awt.*;
import java.awt.event.*;
import java.util.Vector;
import javax.swing.*;

public class NSWindow {
    /** The windows shown and not closed since, the last key window first: for terminate, the exit rule and the responder chain. */
    static final Vector windows = new Vector();
    private volatile NSRect frame;
    private volatile String title = "";
    private volatile NSView contentView;
    private volatile boolean visible;
    private volatile Object delegate;
    private volatile NSView firstResponder;
    private NSRect unzoomed;
    /** Set by NSApplication.beginSheet: the window this one is a sheet of. */
    volatile NSWindow sheetOwner;
    /** Event thread only. */
    Window win;

    /**
     * The style mask, backing type and defer are ignored. Every window gets a title bar, a close
     * box and resizing, whatever the mask says in Cocoa.
     */
    public NSWindow(NSRect contentRect, int styleMask, int backingType, boolean defer) {
        frame = contentRect;
        contentView = new NSView(new NSRect(0, 0, contentRect.width(), contentRect.height()));
        contentView.window = this;
    }

    public String title() { return title; }
    public void setTitle(String title) {
        this.title = title;
        NSApplication.edt(() -> {
            if (win instanceof Frame) ((Frame) win).setTitle(this.title);
            else if (win != null) ((Dialog) win).setTitle(this.title);
        });
    }
    public NSRect frame() { return frame; }
    public void setFrame(NSRect frame, boolean display) {
        this.frame = frame;
        if (!frame.size().equals(contentView.frame().size())) contentView.setFrameSize(frame.size());
        NSApplication.edt(() -> place(frame));
    }
    public void setFrameOrigin(NSPoint origin) { setFrame(new NSRect(origin, frame.size()), true); }
    public void setContentSize(NSSize size) { setFrame(new NSRect(frame.origin(), size), true); }
    public NSView contentView() { return contentView; }
    public void setContentView(NSView view) {
        view.removeFromSuperview();
        contentView.window = null;
        view.window = this;
        contentView = view;
        view.setFrame(new NSRect(0, 0, frame.width(), frame.height()));
        NSApplication.edt(() -> {
            if (win == null) return;
            Container cp = ((RootPaneContainer) win).getContentPane();
            cp.removeAll();
            cp.add(contentView.comp);
            cp.validate();
            cp.repaint();
        });
    }

    public void makeKeyAndOrderFront(Object sender) { show(true); }
    public void orderFront(Object sender) { show(false); }
    private void show(boolean makeKey) {
        visible = true;
        if (!windows.contains(this)) windows.add(this);
        NSApplication.edt(() -> {
            if (!visible) return;
            Window w = swing();
            place(frame);
            w.setAutoRequestFocus(makeKey);
            w.setVisible(true);
            w.toFront();
            if (makeKey) becomeKey();
        });
    }
    public void orderOut(Object sender) {
        visible = false;
        NSApplication app = NSApplication.sharedApplication();
        boolean wasKey = app.key == this;
        if (wasKey) app.key = null;
        NSApplication.edt(() -> {
            if (win != null && !visible) win.setVisible(false);
            // as in Cocoa, the window key before this one becomes key again
            if (wasKey) for (Object o : windows.toArray()) {
                NSWindow w = (NSWindow) o;
                if (w == this || !w.visible || w.win == null) continue;
                w.win.toFront();
                w.win.requestFocus();
                w.becomeKey();
                return;
            }
        });
    }
    public boolean isVisible() { return visible; }

    public void close() {
        NSApplication.call(delegate, "windowWillClose", new NSNotification(this));
        orderOut(this);
        windows.remove(this);
    }
    public void performClose(Object sender) { closeIfAllowed(); }
    private boolean closeIfAllowed() {
        Object ok = NSApplication.call(delegate, "windowShouldClose", this);
        if (ok != NSApplication.MISSING && !Boolean.TRUE.equals(ok)) return false;
        close();
        return true;
    }

    /**
     * The key is dropped silently; in Cocoa a key no responder handles ends in a beep.
     */
    public void keyDown(NSEvent e) {}
    public void setDelegate(Object delegate) { this.delegate = delegate; }
    public Object delegate() { return delegate; }
    public NSView firstResponder() { return firstResponder; }
    /**
     * Always succeeds here; Cocoa returns false when the old responder won't resign or the new
     * view won't accept.
     */
    public boolean makeFirstResponder(NSView view) {
        firstResponder = view;
        if (view != null) NSApplication.edt(view.comp::requestFocusInWindow);
        return true;
    }
    /**
     * Does nothing here; in Cocoa it shows or hides the resize indicator.
     */
    public void setShowsResizeIndicator(boolean flag) {}
    public void useOptimizedDrawing(boolean flag) {}

    /** Event thread: makes this the key window, telling the delegate when it wasn't. */
    void becomeKey() {
        NSApplication app = NSApplication.sharedApplication();
        if (app.key == this) return;
        app.key = this;
        if (windows.remove(this)) windows.add(0, this);
        if (firstResponder == null) makeFirstResponder(contentView.keyView());
        NSApplication.call(delegate, "windowDidBecomeKey", new NSNotification(this));
        NSApplication.call(delegate, "windowDidBecomeMain", new NSNotification(this));
    }

    // Event thread: the Swing window, made (or remade as the dialog of a sheet) when needed.
    Window swing() {
        Window owner = sheetOwner == null ? null : sheetOwner.swing();
        if (win != null && win.getOwner() == owner) return win;
        Window old = win;
        if (owner == null) {
            JFrame f = new JFrame(title) {
                public void setExtendedState(int state) {
                    if ((state & MAXIMIZED_BOTH) != 0) zoom();
                    else super.setExtendedState(state);
                }
            };
            f.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            if (!Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH)) zoomButton(f.getRootPane());
            f.setJMenuBar((JMenuBar) NSApplication.sharedApplication().mainMenu().fill(new JMenuBar(), this));
            win = f;
        } else {
            JDialog d = new JDialog(owner, title);
            d.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            win = d;
        }
        JPanel cp = new JPanel(null);
        cp.add(contentView.comp);
        ((RootPaneContainer) win).setContentPane(cp);
        win.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { if (closeIfAllowed()) SwingUtilities.invokeLater(NSWindow::exitIfNoneVisible); }
            public void windowActivated(WindowEvent e) { becomeKey(); }
        });
        win.addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) { moved(); }
        });
        cp.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) { moved(); }
        });
        if (old != null) old.dispose();
        return win;
    }

    // Event thread: sizes and places the Swing window for a frame (a sheet goes at the top of its document window).
    private void place(NSRect f) {
        if (win == null) return;
        Container cp = ((RootPaneContainer) win).getContentPane();
        int w = Math.round(f.width()), h = Math.round(f.height());
        cp.setPreferredSize(new Dimension(w, h));
        contentView.comp.setBounds(0, 0, w, h);
        win.pack();
        Point off = SwingUtilities.convertPoint(cp, 0, 0, win);
        int x = Math.round(f.x()) - off.x, y = screenHeight() - Math.round(f.maxY()) - off.y;
        Window o = sheetOwner == null ? null : sheetOwner.win;
        if (o != null) {
            x = o.getX() + (o.getWidth() - win.getWidth()) / 2;
            y = o.getY() + SwingUtilities.convertPoint(((RootPaneContainer) o).getContentPane(), 0, 0, o).y;
        }
        win.setLocation(x, Math.max(0, y));
    }

    // Event thread: a move or resize of the Swing window (the user's, or ours) shows in the frame.
    private void moved() {
        if (!win.isShowing()) return;
        Container cp = ((RootPaneContainer) win).getContentPane();
        Point p = cp.getLocationOnScreen();
        NSRect f = new NSRect(p.x, screenHeight() - p.y - cp.getHeight(), cp.getWidth(), cp.getHeight()), old = frame;
        if (f.equals(old)) return;
        frame = f;
        if (!f.size().equals(old.size())) contentView.setFrameSize(f.size());
        if (!f.origin().equals(old.origin()))
            NSApplication.call(delegate, "windowDidMove", new NSNotification(this));
    }

    // Event thread: the zoom (maximise) button; the delegate may refuse, else it toggles between the standard frame and the last one.
    private void zoom() {
        Container cp = ((RootPaneContainer) win).getContentPane();
        Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
        NSRect std = new NSRect(0, 0, s.width - win.getWidth() + cp.getWidth(), s.height - win.getHeight() + cp.getHeight());
        Object r = NSApplication.call(delegate, "windowWillUseStandardFrame", this, std);
        if (r instanceof NSRect) std = (NSRect) r;
        Object ok = NSApplication.call(delegate, "windowShouldZoom", this, std);
        if (ok != NSApplication.MISSING && !Boolean.TRUE.equals(ok)) return;
        NSRect back = unzoomed;
        unzoomed = back == null ? frame : null;
        setFrame(back == null ? std : back, true);
    }

    // Without a window manager Swing's title bar has no maximise button; its iconify button (which then does nothing) zooms instead.
    private void zoomButton(Container c) {
        for (Component k : c.getComponents())
            if (k instanceof JButton && "Iconify".equals(k.getAccessibleContext().getAccessibleName())) {
                ((JButton) k).setAction(new AbstractAction() {
                    public void actionPerformed(ActionEvent e) { zoom(); }
                });
                ((JButton) k).setIcon(UIManager.getIcon("InternalFrame.maximizeIcon"));
            } else if (k instanceof Container) zoomButton((Container) k);
    }

    private static int screenHeight() { return Toolkit.getDefaultToolkit().getScreenSize().height; }

    // After a close box closed a window: the program ends when no window of it is left on screen.
    private static void exitIfNoneVisible() {
        for (Object w : windows.toArray())
            if (((NSWindow) w).visible) return;
        // The program ends whatever the app delegate says; Cocoa keeps running unless
        // applicationShouldTerminateAfterLastWindowClosed returns true.
        System.exit(0);
    }
}
