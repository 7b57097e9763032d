// Stand-in for Cocoa's NSTextView, over Swing: the scrolling text of NSText; insertText appends and scrolls to the end.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;

public class NSTextView extends NSText {
    public NSTextView() {}
    public NSTextView(NSRect frame) { super(frame); }
    /**
     * Always appends at the end; Cocoa inserts at the selection.
     */
    public void insertText(Object text) { append(text instanceof NSAttributedString ? ((NSAttributedString) text).string() : String.valueOf(text)); }
}
