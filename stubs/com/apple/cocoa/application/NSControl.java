// Stand-in for Cocoa's NSControl, over Swing: a view filled by a Swing control; enabled, target, action and a value kept as text.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import java.awt.BorderLayout;
import javax.swing.*;

public class NSControl extends NSView {
    /** Event thread only: the Swing control filling the view. */
    JComponent control;
    private volatile boolean enabled = true;
    private volatile Object target;
    private volatile NSSelector action;
    volatile String value = "";

    public NSControl() { this(new NSRect()); }
    public NSControl(NSRect frame) { this(frame, new JLabel()); }
    NSControl(NSRect frame, JComponent control) {
        super(frame);
        this.control = control;
        comp.setLayout(new BorderLayout());
        comp.add(control);
    }

    public void setEnabled(boolean flag) { enabled = flag; update(); }
    public boolean isEnabled() { return enabled; }
    public void setTarget(Object target) { this.target = target; }
    public Object target() { return target; }
    public void setAction(NSSelector action) { this.action = action; }
    public NSSelector action() { return action; }
    public String stringValue() { return value; }
    public void setStringValue(String s) { value = s == null ? "" : s; update(); }
    public int intValue() { return (int) floatValue(); }
    public void setIntValue(int i) { setStringValue(Integer.toString(i)); }
    public float floatValue() {
        try {
            return Float.parseFloat(stringValue().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    public void setFloatValue(float f) { setStringValue(Float.toString(f)); }
    public boolean sendAction() { return NSApplication.sendAction(action, target, this); }

    /** The Swing side follows the Cocoa state, on the event thread. */
    void update() { NSApplication.edt(this::sync); }
    /** Event thread: shows the Cocoa state in the Swing control. */
    void sync() { control.setEnabled(enabled); }
}
