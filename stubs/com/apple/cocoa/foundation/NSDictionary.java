// Stand-in for Cocoa's NSDictionary, over a LinkedHashMap: immutable, keys in the order they were given.
package com.apple.cocoa.foundation;

import java.util.*;

public class NSDictionary {
    private final Map map = new LinkedHashMap();

    public NSDictionary() {}

    // Values first, keys second, as Cocoa takes them.
    public NSDictionary(Object[] objects, Object[] keys) {
        // Null keys and values are kept here; Cocoa rejects nil.
        for (int i = 0; i < keys.length; i++) map.put(keys[i], objects[i]);
    }

    public NSDictionary(Object object, Object key) { map.put(key, object); }
    public Object objectForKey(Object key) { return map.get(key); }
    public Enumeration keyEnumerator() { return Collections.enumeration(map.keySet()); }
    public int count() { return map.size(); }
}
