// Stand-in for Cocoa's NSWorkspace: there is no desktop to hand a URL to, so it prints the address.
package com.apple.cocoa.application;

public class NSWorkspace {
    private static final NSWorkspace shared = new NSWorkspace();

    public static NSWorkspace sharedWorkspace() { return shared; }

    public boolean openURL(java.net.URL url) {
        System.out.println("Lux -> open URL " + url);
        // Always true here; Cocoa's openURL returns whether the URL could be opened.
        return true;
    }
}
