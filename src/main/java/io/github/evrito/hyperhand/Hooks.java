/*
 * Wraps the libxposed hook API in small helpers. There are Hooker factories for after-style and
 * before-style interception, reflective lookups that return null or 0 instead of throwing, and
 * bulk installers that walk a class and its superclasses. Every installation goes through hook(),
 * which requests protective exception mode and logs failures rather than throwing, so callers read
 * success from the returned counts. call() and currentApplication() reach into the host process
 * reflectively.
 */
package io.github.evrito.hyperhand;

import android.content.Context;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;

/** Helpers for installing libxposed hooks. */
final class Hooks {

    /**
     * After sees the result the original already produced but cannot replace it, because after()
     * always returns that result.
     */
    interface After { void run(XposedInterface.Chain c, Object result) throws Throwable; }
    interface Before { /** Return {@link #PROCEED} to run the original method. */ Object run(XposedInterface.Chain c) throws Throwable; }

    /** Sentinel: a {@link Before} hook returns this to proceed with the original method. */
    static final Object PROCEED = new Object();

    private final XposedModule module;

    Hooks(XposedModule module) { this.module = module; }

    /** A hook that runs {@code a} after the original method. */
    static XposedInterface.Hooker after(After a) {
        return new XposedInterface.Hooker() {
            @Override public Object intercept(XposedInterface.Chain c) throws Throwable {
                // The original runs first; if it throws, a never runs.
                Object result = c.proceed();
                a.run(c, result);
                return result;
            }
        };
    }

    /** A hook that runs {@code a} before the original — skipping the original when it returns a value. */
    static XposedInterface.Hooker before(Before a) {
        return new XposedInterface.Hooker() {
            @Override public Object intercept(XposedInterface.Chain c) throws Throwable {
                Object r = a.run(c);
                // Compared by identity, so only PROCEED itself runs the original; returning null
                // skips the original and yields null.
                return (r == PROCEED) ? c.proceed() : r;
            }
        };
    }

    /** Class.forName without throwing; null when missing/unloaded. */
    Class<?> findClass(String name, ClassLoader loader) {
        try {
            // Passing false for initialize keeps the lookup from running the class's static
            // initializer.
            return Class.forName(name, false, loader);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Hooks every method named {@code name} (with any parameters / overloads) the hierarchy declares. */
    int hookMethods(Class<?> cls, String name, XposedInterface.Hooker h) {
        int count = 0;
        // The walk stops before Object, so Object's methods are never hooked; a class whose
        // methods cannot be listed is skipped and the walk moves on.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            Method[] mm;
            try { mm = c.getDeclaredMethods(); } catch (Throwable t) { continue; }
            for (Method m : mm) {
                try {
                    // Bridge and synthetic methods are left out, so only real overloads count; an
                    // override and the superclass method it overrides are both hooked.
                    if (m.getName().equals(name) && !m.isBridge() && !m.isSynthetic()) {
                        if (hook(m, h)) count++;
                    }
                } catch (Throwable t) { /* next */ }
            }
        }
        return count;
    }

    /**
     * Hooks the single {@code name} method the hierarchy declares, optionally pinned to an
     * exact {@code paramCount}. A negative count takes the first match.
     */
    int hookMethodExact(Class<?> cls, String name, int paramCount, XposedInterface.Hooker h) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            Method[] mm;
            try { mm = c.getDeclaredMethods(); } catch (Throwable t) { continue; }
            for (Method m : mm) {
                try {
                    if (m.getName().equals(name) && !m.isBridge() && !m.isSynthetic()
                            && (paramCount < 0 || m.getParameterCount() == paramCount)) {
                        // Returns on the first name and arity match, subclass first; the order of
                        // getDeclaredMethods is unspecified, so among equal-arity overloads the
                        // one chosen is not fixed. A failed install returns 0 without trying other
                        // matches.
                        return hook(m, h) ? 1 : 0;
                    }
                } catch (Throwable t) { /* next */ }
            }
        }
        return 0;
    }

    /** Hooks every constructor {@code cls} declares. */
    int hookConstructors(Class<?> cls, XposedInterface.Hooker h) {
        int count = 0;
        // Only cls's own constructors are hooked; superclasses are not walked.
        for (Constructor<?> c : cls.getDeclaredConstructors()) {
            if (hook(c, h)) count++;
        }
        return count;
    }

    /** Installs an intercept-style hook on {@code executable}. */
    boolean hook(Executable executable, XposedInterface.Hooker h) {
        try {
            // On failure the executable and the error are logged and false is returned.
            module.hook(executable)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(h);
            return true;
        } catch (Throwable t) {
            Log.w("HyperHand", "hook " + executable + " failed: " + t);
            return false;
        }
    }

    /** Invokes a no-arg method through the module's invoker. */
    Object call(Object target, String method) throws Throwable {
        // Invokes the first zero-parameter method of that name found from the runtime class
        // upward.
        Method m = findMethod(target.getClass(), method);
        if (m == null) throw new NoSuchMethodException(method);
        return module.getInvoker(m).invoke(target, new Object[0]);
    }

    private static Method findMethod(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 0) {
                    return m;
                }
            }
        }
        return null;
    }

    /** Application context of the host process. */
    static Context currentApplication() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            // Static call with a null receiver; any failure yields null.
            return (Context) at.getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }
}
