// Stand-in for Cocoa's NSText, over Swing: a multi-line, wrapping JTextArea in a JScrollPane.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import java.awt.BorderLayout;
import javax.swing.*;

public class NSText extends NSView {
    private final JTextArea area = new JTextArea();
    private String text = "";
    private volatile boolean editable = true;

    public NSText() { this(new NSRect()); }
    public NSText(NSRect frame) {
        super(frame);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        comp.setLayout(new BorderLayout());
        comp.add(new JScrollPane(area));
        onEdit(area, () -> { synchronized (this) { text = area.getText(); } });
    }

    public synchronized String string() { return text; }
    public synchronized void setString(String s) { text = s == null ? "" : s; NSApplication.edt(this::sync); }
    public void setEditable(boolean flag) { editable = flag; NSApplication.edt(this::sync); }
    synchronized void append(String s) { text += s; NSApplication.edt(this::sync); }

    // Event thread: shows the text (appending when it only grew) and scrolls to its end.
    private void sync() {
        String t = string(), now = area.getText();
        if (t.startsWith(now) && !t.equals(now)) {
            quiet = true;
            area.append(t.substring(now.length()));
            quiet = false;
        } else setText(area, t);
        area.setEditable(editable);
        // Every change scrolls to the end here; Cocoa's setString does not move the view.
        area.setCaretPosition(area.getDocument().getLength());
    }
}
