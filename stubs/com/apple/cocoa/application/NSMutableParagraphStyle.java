// Stand-in for Cocoa's NSMutableParagraphStyle: a paragraph style whose alignment can be set.
package com.apple.cocoa.application;

public class NSMutableParagraphStyle extends NSParagraphStyle {
    public NSMutableParagraphStyle() {}
    public void setParagraphStyle(NSParagraphStyle style) { alignment = style.alignment(); }
    public void setAlignment(int alignment) { this.alignment = alignment; }
}
