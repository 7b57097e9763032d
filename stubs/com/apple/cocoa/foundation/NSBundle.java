// Stand-in for Cocoa's NSBundle: the bundle is the folder in the lux.bundle property, else bundle/ in the working directory.
package com.apple.cocoa.foundation;

public class NSBundle {
    private static final NSBundle main = new NSBundle();

    public static NSBundle mainBundle() { return main; }

    public String bundlePath() {
        String path = System.getProperty("lux.bundle");
        return path != null ? path : System.getProperty("user.dir") + "/bundle";
    }

    public String resourcePath() { return bundlePath() + "/Contents/Resources"; }
}
