// Stand-in for Cocoa's NSMatrix, over Swing: a column of JRadioButtons, row 0 at the top; a click selects its row and sends the action.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import java.awt.*;
import javax.swing.*;

public class NSMatrix extends NSControl {
    private volatile int selected;

    public NSMatrix() { this(new NSRect()); }
    public NSMatrix(NSRect frame) { this(frame, new String[0]); }
    NSMatrix(NSRect frame, String[] rows) {
        super(frame, new JPanel(new GridLayout(0, 1)));
        control.setOpaque(false);
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < rows.length; i++) {
            int row = i;
            JRadioButton b = new JRadioButton(rows[i], i == 0);
            b.addActionListener(e -> {
                selected = row;
                sendAction();
            });
            group.add(b);
            control.add(b);
        }
    }
    /**
     * column is ignored, since there is only one column; Cocoa selects the cell at that row and
     * column.
     */
    public void selectCellAtLocation(int row, int column) { selected = row; update(); }
    public int selectedRow() { return selected; }

    void sync() {
        Component[] rows = control.getComponents();
        for (Component r : rows) r.setEnabled(isEnabled());
        if (selected >= 0 && selected < rows.length) ((JRadioButton) rows[selected]).setSelected(true);
    }
}
