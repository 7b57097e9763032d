// Stand-in for Cocoa's NSRunLoop: there is one run loop, the main one, which is Swing's event thread.
package com.apple.cocoa.foundation;

public class NSRunLoop {
    private static final NSRunLoop main = new NSRunLoop();

    public static NSRunLoop currentRunLoop() { return main; }

    // Safe from any thread; the timer fires on the event thread.
    public void addTimerForMode(NSTimer timer, String mode) { timer.start(); }
}
