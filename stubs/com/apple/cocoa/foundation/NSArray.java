// Stand-in for Cocoa's NSArray: an immutable list of objects.
package com.apple.cocoa.foundation;

public class NSArray {
    private final Object[] objects;

    public NSArray(Object[] objects) { this.objects = objects.clone(); }
    public int count() { return objects.length; }
    /**
     * An index out of range throws ArrayIndexOutOfBoundsException, where Cocoa raises
     * NSRangeException.
     */
    public Object objectAtIndex(int index) { return objects[index]; }
}
