// Stand-in for Cocoa's NSNotification: the object it is about (the window, for the window delegate calls).
package com.apple.cocoa.foundation;

public class NSNotification {
    private final Object object;

    public NSNotification(Object object) { this.object = object; }
    public Object object() { return object; }
}
