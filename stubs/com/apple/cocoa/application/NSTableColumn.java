// Stand-in for Cocoa's NSTableColumn: an identifier, a header cell holding the title, and a width, shown by its NSTableView.
package com.apple.cocoa.application;

public class NSTableColumn {
    private volatile Object identifier;
    private final NSTextFieldCell header = new NSTextFieldCell();
    volatile float width = 100;
    volatile NSTableView table;

    public NSTableColumn(Object identifier) {
        this.identifier = identifier;
        header.column = this;
    }
    public Object identifier() { return identifier; }
    public void setIdentifier(Object identifier) { this.identifier = identifier; }
    public NSTextFieldCell headerCell() { return header; }
    public void setWidth(float width) { this.width = width; changed(); }

    void changed() {
        NSTableView t = table;
        if (t != null) t.update();
    }
}
