// Stand-in for Cocoa's NSDrawer, over Swing: an undecorated dialog holding the content view beside the right edge of its parent window, following it.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import java.awt.*;
import java.awt.event.*;
import javax.swing.*;

public class NSDrawer {
    private final NSSize size;
    private volatile NSWindow parent;
    private volatile NSView content;
    private volatile boolean open;
    /** Event thread only. */
    private JDialog panel;

    /**
     * preferredEdge is ignored: the panel always opens beside the parent's right edge, whereas
     * Cocoa opens a drawer on the preferred edge when there is room.
     */
    public NSDrawer(NSSize contentSize, int preferredEdge) { size = contentSize; }
    public void setParentWindow(NSWindow window) { parent = window; }
    public void setContentView(NSView view) { content = view; NSApplication.edt(this::sync); }
    public void open() { open = true; NSApplication.edt(this::sync); }
    public void close() { open = false; NSApplication.edt(this::sync); }
    public void toggle(Object sender) {
        if (open) close();
        else open();
    }

    // Event thread: shows, hides or moves the panel as the state and the parent window say.
    private void sync() {
        Window p = parent == null ? null : parent.win;
        if (p == null || !open || !p.isShowing()) {
            if (panel != null) panel.setVisible(false);
            return;
        }
        if (panel == null || panel.getOwner() != p) {
            if (panel != null) panel.dispose();
            panel = new JDialog(p);
            panel.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
            panel.setContentPane(new JPanel(null));
            p.addComponentListener(new ComponentAdapter() {
                public void componentMoved(ComponentEvent e) { sync(); }
                public void componentResized(ComponentEvent e) { sync(); }
                public void componentShown(ComponentEvent e) { sync(); }
            });
        }
        NSView v = content;
        Container cp = panel.getContentPane();
        if (v != null && v.comp.getParent() != cp) {
            cp.removeAll();
            cp.add(v.comp);
        }
        NSSize s = v == null ? size : v.frame().size();
        int w = Math.round(s.width()), h = Math.round(s.height());
        if (v != null) v.comp.setBounds(0, 0, w, h);
        panel.setBounds(p.getX() + p.getWidth(), ((RootPaneContainer) p).getContentPane().getLocationOnScreen().y, w, h);
        panel.validate();
        panel.setVisible(true);
    }
}
