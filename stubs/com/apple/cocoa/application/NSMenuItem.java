// Stand-in for Cocoa's NSMenuItem, over Swing: a title, an action sent to the target (none: the first responder), a key equivalent (Ctrl+key here), a state shown as a check, or a submenu.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import java.awt.event.*;
import javax.swing.*;

public class NSMenuItem {
    private volatile String title;
    private final NSSelector action;
    private final String key;
    private volatile Object target;
    private volatile int state;
    private volatile boolean enabled = true;
    private volatile NSMenu submenu;
    volatile NSMenu menu;

    public NSMenuItem(String title, NSSelector action, String keyEquivalent) {
        this.title = title;
        this.action = action;
        key = keyEquivalent;
    }
    public String title() { return title; }
    public void setTitle(String title) { this.title = title; changed(); }
    public int state() { return state; }
    public void setState(int state) { this.state = state; changed(); }
    public NSMenu menu() { return menu; }
    public void setTarget(Object target) { this.target = target; }
    public Object target() { return target; }
    public NSSelector action() { return action; }
    public void setSubmenu(NSMenu menu) { submenu = menu; changed(); }
    public void setEnabled(boolean flag) { enabled = flag; changed(); }

    private void changed() {
        NSMenu m = menu;
        if (m != null) m.changed();
    }

    // Event thread: the Swing item for the menu bar of that window.
    JMenuItem swing(NSWindow window) {
        JMenuItem j;
        if (submenu != null) j = (JMenu) submenu.fill(new JMenu(title), window);
        else {
            // A mixed state (-1) shows no mark, as off does, unlike Cocoa, which shows a dash.
            JMenuItem i = j = state == 1 ? new JCheckBoxMenuItem(title, true) : new JMenuItem(title);
            if (key != null && key.length() == 1) {
                char c = key.charAt(0);
                j.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(c),
                    InputEvent.CTRL_DOWN_MASK | (Character.isUpperCase(c) ? InputEvent.SHIFT_DOWN_MASK : 0)));
            }
            j.addActionListener(e -> {
                if (window != null) window.becomeKey();
                NSApplication.sendAction(action, target, this);
                i.setSelected(state == 1);
            });
        }
        j.setEnabled(enabled);
        return j;
    }
}
