// Stand-in for Cocoa's NSSound: there is no sound device here, so a sound plays nothing.
package com.apple.cocoa.application;

public class NSSound {
    /**
     * Any name gives a sound here; Cocoa returns nil for a name it cannot find.
     */
    public static NSSound soundNamed(String name) { return new NSSound(); }
    public boolean play() { return true; }
}
