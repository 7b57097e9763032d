// Stand-in for Cocoa's NSUserDefaults: strings in <user.home>/.lux-defaults.properties, written by synchronize() and at exit.
package com.apple.cocoa.foundation;

import java.io.*;
import java.util.*;

public class NSUserDefaults {
    private static NSUserDefaults standard;
    private final File file = new File(System.getProperty("user.home"), ".lux-defaults.properties");
    private final Properties values = new Properties();

    private NSUserDefaults() {
        try (InputStream in = new FileInputStream(file)) {
            values.load(in);
        } catch (IOException e) {}
        Runtime.getRuntime().addShutdownHook(new Thread(this::synchronize));
    }

    public static synchronized NSUserDefaults standardUserDefaults() {
        if (standard == null) standard = new NSUserDefaults();
        return standard;
    }

    public synchronized String stringForKey(String key) { return values.getProperty(key); }

    public synchronized long longForKey(String key) {
        try {
            return Long.parseLong(values.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Any value is stored as its toString text and read back as a String, unlike Cocoa, which
     * keeps numbers, arrays and dictionaries as those objects.
     */
    public synchronized void setObjectForKey(Object value, String key) {
        if (value == null) values.remove(key);
        else values.setProperty(key, value.toString());
    }

    public synchronized void setIntegerForKey(int value, String key) { setObjectForKey(Integer.toString(value), key); }
    public synchronized void setFloatForKey(float value, String key) { setObjectForKey(Float.toString(value), key); }
    public synchronized void setLongForKey(long value, String key) { setObjectForKey(Long.toString(value), key); }
    public synchronized void removeObjectForKey(String key) { values.remove(key); }

    /**
     * Holds only the keys of this one file, while Cocoa's also takes in the global and registered
     * defaults.
     */
    public synchronized NSDictionary dictionaryRepresentation() {
        Set keys = values.keySet();
        Object[] k = keys.toArray(), v = new Object[k.length];
        for (int i = 0; i < k.length; i++) v[i] = values.get(k[i]);
        return new NSDictionary(v, k);
    }

    public synchronized boolean synchronize() {
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, "Lux defaults");
            return true;
        } catch (IOException e) {
            System.out.println("Lux -> could not write " + file + ": " + e);
            return false;
        }
    }
}
