// Stand-in for Cocoa's NSPopUpButton, over Swing: a JComboBox of the items; choosing one sends the action.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import java.util.Vector;
import javax.swing.*;

public class NSPopUpButton extends NSButton {
    private final Vector items = new Vector();
    private volatile int selected = -1;

    public NSPopUpButton() { this(new NSRect(), false); }
    /**
     * pullsDown is ignored, so the list always acts as a pop-up list, unlike Cocoa, where true
     * makes a pull-down menu.
     */
    public NSPopUpButton(NSRect frame, boolean pullsDown) {
        super(frame, new JComboBox());
        JComboBox box = (JComboBox) control;
        box.addActionListener(e -> {
            if (quiet) return;
            selected = box.getSelectedIndex();
            sendAction();
        });
    }
    public void addItem(String title) {
        items.add(title);
        if (selected < 0) selected = 0;
        update();
    }
    public void removeAllItems() {
        items.clear();
        selected = -1;
        update();
    }
    public int numberOfItems() { return items.size(); }
    public String itemTitleAtIndex(int index) { return (String) items.get(index); }
    public void selectItemAtIndex(int index) { selected = index; update(); }
    public void selectItemWithTitle(String title) { selectItemAtIndex(items.indexOf(title)); }
    public int indexOfSelectedItem() { return selected; }
    public String titleOfSelectedItem() {
        int i = selected;
        return i < 0 || i >= items.size() ? null : (String) items.get(i);
    }

    void sync() {
        JComboBox box = (JComboBox) control;
        box.setEnabled(isEnabled());
        Object[] all = items.toArray();
        quiet = true;
        box.setModel(new DefaultComboBoxModel(all));
        box.setSelectedIndex(selected < all.length ? selected : -1);
        quiet = false;
    }
}
