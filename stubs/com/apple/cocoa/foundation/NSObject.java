// Stand-in for Cocoa's NSObject: the root class, nothing in it is needed here.
package com.apple.cocoa.foundation;

public class NSObject {
}
