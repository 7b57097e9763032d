// Stand-in for Cocoa's NSAttributedString: a string with one set of attributes for all of it.
package com.apple.cocoa.foundation;

public class NSAttributedString {
    private final String string;
    private final NSDictionary attributes;

    public NSAttributedString(String string) { this(string, null); }
    public NSAttributedString(String string, NSDictionary attributes) {
        // A null string becomes empty here; Cocoa raises on nil.
        this.string = string == null ? "" : string;
        this.attributes = attributes == null ? new NSDictionary() : attributes;
    }
    public String string() { return string; }
    public NSDictionary attributes() { return attributes; }
}
