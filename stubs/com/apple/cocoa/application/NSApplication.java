// Stand-in for Cocoa's NSApplication, over Swing: the shared application (delegate, key window, main menu, sheets), the nib loading, and the action dispatch up the first-responder chain.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.*;

public class NSApplication {
    static {
        UIManager.put("swing.boldMetal", Boolean.FALSE);
        // title bars with close and zoom buttons even without a window manager
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);
    }
    private static final NSApplication shared = new NSApplication();
    /** What call() returns when the target has no such method. */
    static final Object MISSING = new Object();
    private final NSMenu mainMenu = new NSMenu("MainMenu");
    private final Hashtable sheets = new Hashtable();
    private Object delegate;
    volatile NSWindow key;

    public static NSApplication sharedApplication() { return shared; }
    public static boolean loadNibNamed(String name, Object owner) { return NibLoader.load(name, owner); }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> loadNibNamed("MainMenu", shared));
    }

    public void beginSheet(NSWindow sheet, NSWindow docWindow, Object modalDelegate, NSSelector didEndSelector, Object contextInfo) {
        sheets.put(sheet, new Object[] {modalDelegate, didEndSelector, contextInfo});
        sheet.sheetOwner = docWindow;
        sheet.makeKeyAndOrderFront(null);
    }

    public void endSheet(NSWindow sheet, int returnCode) {
        Object[] s = (Object[]) sheets.remove(sheet);
        if (s != null && s[1] != null && ((NSSelector) s[1]).implementedByObject(s[0]))
            ((NSSelector) s[1]).invoke(s[0], new Object[] {sheet, Integer.valueOf(returnCode), s[2]});
    }

    public void setDelegate(Object delegate) { this.delegate = delegate; }
    public Object delegate() { return delegate; }
    public NSWindow keyWindow() { return key; }
    public NSMenu mainMenu() { return mainMenu; }

    public void terminate(Object sender) {
        if (Boolean.FALSE.equals(call(delegate, "applicationShouldTerminate", this))) return;
        for (Object w : NSWindow.windows.toArray())
            if (((NSWindow) w).isVisible()) ((NSWindow) w).close();
        System.exit(0);
    }

    /** Runs r on the event thread: at once when already there, else later. */
    static void edt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }

    /** Calls target's method of that name taking as many of args as it can (all first, then fewer); MISSING when it has none. */
    static Object call(Object target, String name, Object... args) {
        for (int n = args.length; n >= 0 && target != null; n--) {
            Class[] types = new Class[n];
            for (int i = 0; i < n; i++) types[i] = args[i] == null ? Object.class : args[i].getClass();
            NSSelector s = new NSSelector(name, types);
            if (s.implementedByObject(target)) return s.invoke(target, args);
        }
        return MISSING;
    }

    /**
     * Sends an action with its sender to the target or, with none, to the first in the responder chain that has it: the key window's
     * first responder and its superviews, the window, its delegate, the same for the main window (the visible window key before it),
     * then the application's delegate. Beeps when nobody has it.
     */
    static boolean sendAction(NSSelector action, Object target, Object sender) {
        if (action == null) return false;
        Vector chain = new Vector();
        chain.add(target);
        if (target == null) {
            NSWindow key = shared.key, main = null;
            for (Object w : NSWindow.windows.toArray())
                if (main == null && w != key && ((NSWindow) w).isVisible()) main = (NSWindow) w;
            for (NSWindow w : new NSWindow[] {key, main}) {
                if (w == null) continue;
                for (NSView v = w.firstResponder(); v != null; v = v.superview()) chain.add(v);
                chain.add(w);
                chain.add(w.delegate());
            }
            chain.add(shared.delegate);
        }
        for (Object t : chain)
            if (call(t, action.name(), sender) != MISSING) return true;
        NSGraphics.beep();
        return false;
    }
}
