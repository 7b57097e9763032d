// Stand-in for Cocoa's NSTextFieldCell: the text and colours of a table cell as drawn, or the title of a column's header.
package com.apple.cocoa.application;

public class NSTextFieldCell {
    private volatile String value = "";
    volatile NSColor background, textColor;
    volatile boolean drawsBackground;
    /** Set on a column's header cell: a new title shows in the table. */
    NSTableColumn column;

    public NSTextFieldCell() {}
    public void setBackgroundColor(NSColor color) { background = color; }
    public void setDrawsBackground(boolean flag) { drawsBackground = flag; }
    public void setTextColor(NSColor color) { textColor = color; }
    public String stringValue() { return value; }
    public void setStringValue(String s) {
        value = s == null ? "" : s;
        if (column != null) column.changed();
    }
}
