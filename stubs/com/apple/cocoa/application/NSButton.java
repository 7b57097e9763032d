// Stand-in for Cocoa's NSButton, over Swing: a JButton (push; the window's default button while its key equivalent is Return), JCheckBox (switch), JRadioButton (radio) or JToggleButton (toggle).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import java.awt.*;
import javax.swing.*;

public class NSButton extends NSControl {
    private volatile String title = "", key = "";
    private volatile int state;
    private volatile Font font;
    private volatile Color color;

    public NSButton() { this(new NSRect()); }
    public NSButton(NSRect frame) { this(frame, new Push()); }
    NSButton(NSRect frame, JComponent control) {
        super(frame, control);
        if (control instanceof AbstractButton) {
            AbstractButton b = (AbstractButton) control;
            // Cocoa's check boxes and radio buttons draw no background of their own
            if (b instanceof JCheckBox || b instanceof JRadioButton) b.setOpaque(false);
            b.addActionListener(e -> {
                if (!(b instanceof JButton)) state = b.isSelected() ? 1 : 0;
                sendAction();
            });
        }
    }

    public String title() { return title; }
    public void setTitle(String title) { this.title = title == null ? "" : title; update(); }
    public void setAttributedTitle(NSAttributedString title) {
        NSDictionary a = title.attributes();
        Object f = a == null ? null : a.objectForKey("NSFont"), c = a == null ? null : a.objectForKey("NSColor");
        font = f == null ? null : ((NSFont) f).awtFont();
        color = c == null ? null : ((NSColor) c).awtColor();
        setTitle(title.string());
    }
    public int state() { return state; }
    public void setState(int state) { this.state = state; update(); }
    public void setKeyEquivalent(String key) { this.key = key == null ? "" : key; update(); }
    public void performClick(Object sender) { NSApplication.edt(((AbstractButton) control)::doClick); }

    void sync() {
        super.sync();
        AbstractButton b = (AbstractButton) control;
        b.setText(title);
        b.setSelected(state == 1);
        if (font != null) b.setFont(font);
        if (color != null) b.setForeground(color);
        // Only a Return key equivalent does anything here: it makes the button the window's
        // default. Any other key is kept but ignored, whereas Cocoa clicks the button on that key.
        if (b instanceof Push) ((Push) b).setDefault("\r".equals(key));
    }

    static class Push extends JButton {
        private boolean isDefault;
        // Cocoa's narrow insets (Swing's cut "Hide Cards" short in a 93 point button); as in Cocoa a
        // click leaves the first responder alone, so the board's keys c/f/e still work after one
        Push() { setMargin(new Insets(2, 4, 2, 4)); setRequestFocusEnabled(false); }
        void setDefault(boolean d) {
            isDefault = d;
            JRootPane r = getRootPane();
            if (r == null) return;
            if (d) r.setDefaultButton(this);
            else if (r.getDefaultButton() == this) r.setDefaultButton(null);
        }
        // JButton.removeNotify gives up the default button; coming back into a window takes it again
        public void addNotify() {
            super.addNotify();
            setDefault(isDefault);
        }
    }
}
