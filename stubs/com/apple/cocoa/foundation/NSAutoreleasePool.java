// Stand-in for Cocoa's NSAutoreleasePool: nothing to do, Java collects garbage.
package com.apple.cocoa.foundation;

public class NSAutoreleasePool {
    public static int push() { return 0; }
    public static void pop(int pool) {}
}
