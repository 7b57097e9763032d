// Stand-in for Cocoa's NSTimer, over javax.swing.Timer: it fires its selector on the event thread once added to the run loop.
package com.apple.cocoa.foundation;

public class NSTimer {
    private final javax.swing.Timer timer;
    private volatile boolean valid = true;

    public NSTimer(double seconds, final Object target, final NSSelector selector, Object userInfo, final boolean repeats) {
        int millis = (int) Math.max(0, Math.round(seconds * 1000));
        timer = new javax.swing.Timer(millis, e -> {
            if (!valid) return;
            if (!repeats) invalidate();
            // Cocoa passes the timer itself as that argument.
            selector.invoke(target, new Object[0]); // a one-argument method gets a dummy null
        });
        timer.setRepeats(repeats);
    }

    void start() { if (valid) timer.start(); }

    public boolean isValid() { return valid; }

    public void invalidate() {
        valid = false;
        timer.stop();
    }

}
