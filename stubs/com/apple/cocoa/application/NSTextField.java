// Stand-in for Cocoa's NSTextField, over Swing: an editable JTextField (Return sends the action, or with none presses the default button) or, when not editable, a label: a wrapping JTextArea.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import java.awt.Color;
import javax.swing.*;
import javax.swing.text.JTextComponent;

public class NSTextField extends NSControl {
    private final JTextField field;
    private final JTextArea label = new JTextArea();
    private volatile boolean editable = true;
    private volatile Color textColor;

    public NSTextField() { this(new NSRect()); }
    public NSTextField(NSRect frame) {
        super(frame, new JTextField());
        field = (JTextField) control;
        field.addActionListener(e -> {
            JButton b = field.getRootPane() == null ? null : field.getRootPane().getDefaultButton();
            if (action() != null) sendAction();
            else if (b != null) b.doClick();
        });
        onEdit(field, () -> value = field.getText());
        label.setEditable(false);
        label.setFocusable(false);
        label.setOpaque(false);
        label.setLineWrap(true);
        label.setWrapStyleWord(true);
        label.setFont(UIManager.getFont("Label.font"));
    }

    public void setTextColor(NSColor color) { textColor = color.awtColor(); update(); }
    public void setEditable(boolean flag) { editable = flag; update(); }
    public void selectText(Object sender) {
        NSApplication.edt(() -> {
            field.selectAll();
            field.requestFocusInWindow();
        });
    }

    void sync() {
        // When not editable, the field becomes a wrapping label here; Cocoa keeps the same field
        // and only stops editing.
        JTextComponent t = editable ? field : label;
        if (control != t) {
            comp.removeAll();
            comp.add(control = t);
            comp.revalidate();
            comp.repaint();
        }
        super.sync();
        setText(t, value);
        if (textColor != null) t.setForeground(textColor);
    }
}
