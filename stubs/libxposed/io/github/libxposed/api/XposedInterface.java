/*
 * Stand-in for the libxposed "modern" API (io.github.libxposed.api), the interface to the Xposed
 * framework that loads this module into other processes. No registry serves it, so this plain
 * version holds only the members HyperHand calls; XposedModule does the framework's part.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {

    /** How a hooker's exception is handled. */
    enum ExceptionMode { DEFAULT, PROTECTIVE }

    /** Intercepts one call of a hooked executable. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** One call of a hooked executable, passed along its hookers. */
    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        Object getArg(int index);

        Executable getExecutable();

        /** Runs the rest of the chain, and in the end the original, with the current arguments. */
        Object proceed() throws Throwable;

        /** Runs the rest of the chain with these arguments. */
        Object proceed(Object[] args) throws Throwable;
    }

    /** Returned by {@link XposedModule#hook}. */
    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        HookHandle intercept(Hooker hooker);
    }

    /** An installed hook. */
    interface HookHandle {
        Executable getExecutable();
    }

    /** Calls a method, private ones included, past its hooks. */
    interface Invoker {
        Object invoke(Object thisObject, Object... args) throws Throwable;
    }
}
