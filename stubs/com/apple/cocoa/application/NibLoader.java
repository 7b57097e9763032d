// Stand-in for Cocoa's nib loading: reads a plain-text nib of the bundle's Resources (one object a line: CLASS NAME key=value ...), builds its objects in file order, then sets outlets, targets, delegates and data sources, wakes them and shows the visible windows.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import java.io.File;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;

class NibLoader {
    static boolean load(String nib, Object owner) {
        File file = new File(NSBundle.mainBundle().resourcePath(), nib + ".nib");
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath());
        } catch (Exception e) {
            System.out.println("Lux -> no nib " + file);
            return false;
        }
        Map<String, Object> named = new HashMap<String, Object>();
        List<Object[]> built = new ArrayList<Object[]>(); // {object, name, settings}
        for (String line : lines) {
            List<String> t = tokens(line);
            if (t.size() < 2 || t.get(0).startsWith("#")) continue;
            Map<String, String> p = new HashMap<String, String>();
            for (String kv : t.subList(2, t.size()))
                if (kv.indexOf('=') > 0) p.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            try {
                Object o = build(t.get(0), p, named, nib.equals("MainMenu"));
                if (o == null) continue;
                if (!t.get(1).equals("-")) named.put(t.get(1), o);
                built.add(new Object[] {o, t.get(1), p});
            } catch (Exception e) {
                System.out.println("Lux -> nib " + nib + ": cannot build " + line + ": " + e);
            }
        }
        for (Object[] b : built) {
            Object o = b[0];
            Map<String, String> p = (Map<String, String>) b[2];
            if (!b[1].equals("-")) outlet(p.get("outletOf") == null ? owner : named.get(p.get("outletOf")), (String) b[1], o);
            Object target = ref(p.get("target"), owner, named);
            if (o instanceof NSMenuItem) ((NSMenuItem) o).setTarget(target);
            if (o instanceof NSControl && p.get("action") != null) {
                ((NSControl) o).setTarget(target);
                ((NSControl) o).setAction(new NSSelector(p.get("action"), new Class[] {Object.class}));
            }
            Object delegate = ref(p.get("delegate"), owner, named), source = ref(p.get("dataSource"), owner, named);
            if (o instanceof NSWindow && p.get("delegate") != null) ((NSWindow) o).setDelegate(delegate);
            if (o instanceof NSTableView && p.get("delegate") != null) ((NSTableView) o).setDelegate(delegate);
            if (o instanceof NSTableView && p.get("dataSource") != null) ((NSTableView) o).setDataSource(source);
            if ("true".equals(p.get("appDelegate"))) NSApplication.sharedApplication().setDelegate(o);
        }
        // Only the owner, and then the objects whose line gives a class key, get awakeFromNib
        // here, in that order; Cocoa sends it to every object of the nib that implements it, with
        // no order promised.
        NSApplication.call(owner, "awakeFromNib");
        for (Object[] b : built)
            if (((Map) b[2]).get("class") != null) NSApplication.call(b[0], "awakeFromNib");
        for (Object[] b : built)
            if (b[0] instanceof NSWindow && "true".equals(((Map) b[2]).get("visible"))) ((NSWindow) b[0]).makeKeyAndOrderFront(null);
        return true;
    }

    private static Object build(String cls, Map<String, String> p, Map<String, Object> named, boolean mainMenu) throws Exception {
        NSRect f = rect(p.get("frame"));
        String title = p.get("title"), value = p.get("value"), items = p.get("items");
        Object parent = named.get(p.get("parent")), o;
        switch (cls) {
            case "NSWindow":
                // Every window gets the same fixed style, backing and defer arguments, so this
                // text format cannot give a window its own style or backing as a real nib can.
                o = new NSWindow(f, 15, 2, false);
                if (title != null) ((NSWindow) o).setTitle(title);
                break;
            case "NSView": o = new NSView(f); break;
            case "NSButton":
                String type = p.get("type");
                NSButton b = "switch".equals(type) ? new NSButton(f, new javax.swing.JCheckBox())
                    : "radio".equals(type) ? new NSButton(f, new javax.swing.JRadioButton())
                    : "toggle".equals(type) ? new NSButton(f, new javax.swing.JToggleButton()) : new NSButton(f);
                if (title != null) b.setTitle(title);
                if (p.get("state") != null) b.setState(Integer.parseInt(p.get("state")));
                if (p.get("key") != null) b.setKeyEquivalent(p.get("key"));
                o = b;
                break;
            case "NSTextField":
                NSTextField tf = new NSTextField(f);
                if (value != null) tf.setStringValue(value);
                if ("false".equals(p.get("editable"))) tf.setEditable(false);
                o = tf;
                break;
            case "NSTextView":
                NSTextView tv = new NSTextView(f);
                if (value != null) tv.setString(value);
                if ("false".equals(p.get("editable"))) tv.setEditable(false);
                o = tv;
                break;
            case "NSSlider":
                NSSlider s = new NSSlider(f);
                if (p.get("min") != null) s.setMinValue(Double.parseDouble(p.get("min")));
                if (p.get("max") != null) s.setMaxValue(Double.parseDouble(p.get("max")));
                if (value != null) s.setStringValue(value);
                o = s;
                break;
            case "NSPopUpButton":
                // Pop-up buttons are always built with pullsDown false, so a nib line cannot make
                // a pull-down menu as a real nib can.
                NSPopUpButton pop = new NSPopUpButton(f, false);
                if (items != null) for (String i : items.split("\\|", -1)) pop.addItem(i);
                if (p.get("selected") != null) pop.selectItemAtIndex(Integer.parseInt(p.get("selected")));
                o = pop;
                break;
            case "NSMatrix":
                NSMatrix m = new NSMatrix(f, items == null ? new String[0] : items.split("\\|", -1));
                if (p.get("selected") != null) m.selectCellAtLocation(Integer.parseInt(p.get("selected")), 0);
                o = m;
                break;
            case "NSTableView": o = new NSTableView(f); break;
            case "NSTableColumn":
                NSTableColumn c = new NSTableColumn(p.get("identifier"));
                if (title != null) c.headerCell().setStringValue(title);
                if (p.get("width") != null) c.setWidth(Float.parseFloat(p.get("width")));
                if (parent instanceof NSTableView) ((NSTableView) parent).addTableColumn(c);
                return c;
            case "NSMenu":
                NSMenu menu = new NSMenu(title == null ? "" : title);
                NSMenuItem holder = new NSMenuItem(menu.title(), null, "");
                holder.setSubmenu(menu);
                if (parent instanceof NSMenu) ((NSMenu) parent).addItem(holder);
                else if (mainMenu) NSApplication.sharedApplication().mainMenu().addItem(holder);
                return menu;
            case "NSMenuItem":
                String action = p.get("action");
                NSMenuItem item = new NSMenuItem(title == null ? "" : title, action == null ? null : new NSSelector(action, new Class[] {Object.class}), p.get("key") == null ? "" : p.get("key"));
                if (p.get("state") != null) item.setState(Integer.parseInt(p.get("state")));
                if ("false".equals(p.get("enabled"))) item.setEnabled(false);
                if (parent instanceof NSMenu) ((NSMenu) parent).addItem(item);
                return item;
            case "NSDrawer":
                // Every drawer gets the same fixed edge argument, and only its size comes from the
                // frame, while a real nib keeps each drawer's own edge.
                NSDrawer d = new NSDrawer(f.size(), 2);
                if (parent instanceof NSWindow) d.setParentWindow((NSWindow) parent);
                return d;
            case "Custom":
                Constructor k = Class.forName(p.get("class")).getDeclaredConstructor();
                k.setAccessible(true);
                return k.newInstance();
            default:
                System.out.println("Lux -> nib: unknown class " + cls);
                return null;
        }
        if (o instanceof NSControl && "false".equals(p.get("enabled"))) ((NSControl) o).setEnabled(false);
        if (o instanceof NSView && parent != null)
            (parent instanceof NSWindow ? ((NSWindow) parent).contentView() : (NSView) parent).addSubview((NSView) o);
        return o;
    }

    // owner (or nothing said), first (the first responder: no target), or a named object
    private static Object ref(String v, Object owner, Map<String, Object> named) {
        return v == null || v.equals("owner") ? owner : v.equals("first") ? null : named.get(v);
    }

    private static NSRect rect(String v) {
        if (v == null) return new NSRect();
        String[] n = v.split(",");
        return new NSRect(Float.parseFloat(n[0].trim()), Float.parseFloat(n[1].trim()), Float.parseFloat(n[2].trim()), Float.parseFloat(n[3].trim()));
    }

    // Stores value in target's field of that name (any access level, inherited too); NAME[i] goes to index i of an array field.
    private static void outlet(Object target, String name, Object value) {
        int b = name.indexOf('[');
        String field = b < 0 ? name : name.substring(0, b);
        for (Class c = target == null ? null : target.getClass(); c != null; c = c.getSuperclass()) {
            Field f;
            try {
                f = c.getDeclaredField(field);
            } catch (NoSuchFieldException e) {
                continue;
            }
            try {
                f.setAccessible(true);
                if (b < 0) {
                    f.set(target, value);
                    return;
                }
                int i = Integer.parseInt(name.substring(b + 1, name.indexOf(']')));
                Object a = f.get(target);
                if (a == null || Array.getLength(a) <= i) {
                    Object grown = Array.newInstance(f.getType().getComponentType(), i + 1);
                    if (a != null) System.arraycopy(a, 0, grown, 0, Array.getLength(a));
                    f.set(target, a = grown);
                }
                Array.set(a, i, value);
            } catch (Exception e) {
                System.out.println("Lux -> nib outlet " + name + ": " + e);
            }
            return;
        }
    }

    // Splits a line at blanks outside double quotes; a backslash escapes the next character (\n and \r are line ends).
    private static List<String> tokens(String line) {
        List<String> out = new ArrayList<String>();
        StringBuilder b = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length()) {
                c = line.charAt(++i);
                if (b == null) b = new StringBuilder();
                b.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c);
            } else if (c == '"') {
                quoted = !quoted;
                if (b == null) b = new StringBuilder();
            } else if (!quoted && Character.isWhitespace(c)) {
                if (b != null) out.add(b.toString());
                b = null;
            } else {
                if (b == null) b = new StringBuilder();
                b.append(c);
            }
        }
        if (b != null) out.add(b.toString());
        return out;
    }
}
