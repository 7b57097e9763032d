// Stand-in for Cocoa's NSMenu, over Swing: a list of items shown as JMenus (the main menu as the JMenuBar of every window); a change refills them all.
package com.apple.cocoa.application;

import java.util.*;
import javax.swing.JComponent;

public class NSMenu {
    private final String title;
    private final Vector items = new Vector();
    /** Event thread only: the Swing menus (or menu bars) showing this menu. */
    private final Set shown = Collections.newSetFromMap(new WeakHashMap());

    public NSMenu(String title) { this.title = title; }
    public String title() { return title; }
    public int numberOfItems() { return items.size(); }
    public NSMenuItem itemAtIndex(int index) { return (NSMenuItem) items.get(index); }
    public void addItem(NSMenuItem item) {
        item.menu = this;
        items.add(item);
        changed();
    }
    public void removeItemAtIndex(int index) {
        // The removed item still names this menu, which Cocoa clears.
        items.remove(index);
        changed();
    }

    void changed() {
        NSApplication.edt(() -> {
            for (Object c : shown.toArray()) fill((JComponent) c, (NSWindow) ((JComponent) c).getClientProperty(NSWindow.class));
        });
    }

    /** Event thread: fills a JMenu or JMenuBar with this menu's items, for the menu bar of that window, and keeps it up to date. */
    JComponent fill(JComponent c, NSWindow window) {
        shown.add(c);
        c.putClientProperty(NSWindow.class, window);
        c.removeAll();
        for (Object i : items.toArray()) c.add(((NSMenuItem) i).swing(window));
        c.revalidate();
        c.repaint();
        return c;
    }
}
