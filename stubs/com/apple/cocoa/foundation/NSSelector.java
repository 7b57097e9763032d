// Stand-in for Cocoa's NSSelector, over reflection: the method of that name and argument count, any access level, superclasses too.
package com.apple.cocoa.foundation;

import java.lang.reflect.*;

public class NSSelector {
    private final String name;
    private final Class[] types;

    public NSSelector(String name, Class[] parameterTypes) {
        this.name = name;
        types = parameterTypes == null ? new Class[0] : parameterTypes;
    }

    public String name() { return name; }

    public boolean implementedByObject(Object target) { return target != null && method(target.getClass()) != null; }

    // Of several with that name and count, one whose parameters take the selector's types is preferred.
    private Method method(Class c) {
        Method found = null;
        for (; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == types.length && !m.isBridge()) {
                    if (found == null) found = m;
                    if (takes(m.getParameterTypes())) return m;
                }
        return found;
    }

    private boolean takes(Class[] params) {
        for (int i = 0; i < params.length; i++)
            if (!boxed(params[i]).isAssignableFrom(boxed(types[i]))) return false;
        return true;
    }

    private static Class boxed(Class c) { return c.isPrimitive() ? Array.get(Array.newInstance(c, 1), 0).getClass() : c; }

    // Passes as many of args as the method takes; a missing or unfitting one is null (0 or false for primitives).
    public Object invoke(Object target, Object[] args) {
        Method m = target == null ? null : method(target.getClass());
        if (m == null) throw new IllegalArgumentException("Lux -> no method " + name + " with " + types.length + " arguments in " + target);
        Class[] params = m.getParameterTypes();
        Object[] pass = new Object[params.length];
        for (int i = 0; i < params.length; i++)
            pass[i] = fit(params[i], args != null && i < args.length ? args[i] : null);
        try {
            m.setAccessible(true);
            return m.invoke(target, pass);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object fit(Class type, Object arg) {
        if (boxed(type).isInstance(arg)) return arg;
        return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
