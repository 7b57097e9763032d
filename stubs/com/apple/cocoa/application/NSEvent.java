// Stand-in for Cocoa's NSEvent: a mouse or key event's location in window coordinates (y up), modifier flags and characters.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import java.awt.event.InputEvent;

public class NSEvent {
    public static final int ShiftKeyMask = 1 << 17;
    public static final int ControlKeyMask = 1 << 18;
    public static final int AlternateKeyMask = 1 << 19;
    public static final int CommandKeyMask = 1 << 20;
    private final NSPoint location;
    private final int flags;
    private final String characters;

    public NSEvent(NSPoint locationInWindow, int modifierFlags, String characters) {
        location = locationInWindow;
        flags = modifierFlags;
        this.characters = characters;
    }
    public String characters() { return characters; }
    public int modifierFlags() { return flags; }
    public NSPoint locationInWindow() { return location; }

    /** The Cocoa masks of a Swing event's modifier keys (Alt is Alternate, Meta is Command). */
    static int flags(InputEvent e) {
        int m = e.getModifiersEx(), f = 0;
        if ((m & InputEvent.SHIFT_DOWN_MASK) != 0) f |= ShiftKeyMask;
        if ((m & InputEvent.CTRL_DOWN_MASK) != 0) f |= ControlKeyMask;
        if ((m & InputEvent.ALT_DOWN_MASK) != 0) f |= AlternateKeyMask;
        if ((m & InputEvent.META_DOWN_MASK) != 0) f |= CommandKeyMask;
        return f;
    }
}
