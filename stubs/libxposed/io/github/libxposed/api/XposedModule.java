/*
 * Stand-in for the libxposed API's XposedModule (see XposedInterface.java). It also does the
 * framework's work in the plainest way: hook() records each hooker against its executable, and
 * dispatch() is how the hosting process calls a hooked executable, running its hookers as a chain
 * whose end invokes the original by reflection.
 */
package io.github.libxposed.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XposedModule implements XposedModuleInterface {

    private static final Map<Executable, List<Hook>> HOOKS = new ConcurrentHashMap<>();

    private static final class Hook {
        final XposedInterface.Hooker hooker;
        final XposedInterface.ExceptionMode mode;

        Hook(XposedInterface.Hooker hooker, XposedInterface.ExceptionMode mode) {
            this.hooker = hooker;
            this.mode = mode;
        }
    }

    public XposedModule() {
    }

    public XposedInterface.HookBuilder hook(Executable origin) {
        return new XposedInterface.HookBuilder() {
            private XposedInterface.ExceptionMode mode = XposedInterface.ExceptionMode.DEFAULT;

            @Override
            public XposedInterface.HookBuilder setExceptionMode(XposedInterface.ExceptionMode m) {
                mode = m;
                return this;
            }

            @Override
            public XposedInterface.HookHandle intercept(XposedInterface.Hooker hooker) {
                HOOKS.computeIfAbsent(origin, k -> new CopyOnWriteArrayList<>()).add(new Hook(hooker, mode));
                return () -> origin;
            }
        };
    }

    public XposedInterface.Invoker getInvoker(Method method) {
        return (thisObject, args) -> run(method, Collections.emptyList(), 0,
                new Object[]{thisObject}, args);
    }

    public String getFrameworkName() {
        return "stand-in";
    }

    public String getFrameworkVersion() {
        return "1";
    }

    public long getApiVersion() {
        return 100;
    }

    /**
     * Calls {@code target} as the hosting process would: through its hookers, if any. For a
     * constructor, {@code thisObject} is ignored and the new instance is returned.
     */
    public static Object dispatch(Executable target, Object thisObject, Object... args)
            throws Throwable {
        List<Hook> hooks = new ArrayList<>(HOOKS.getOrDefault(target, Collections.emptyList()));
        return run(target, hooks, 0, new Object[]{thisObject}, args == null ? new Object[0] : args);
    }

    /** Forgets every recorded hook, as a fresh process would. */
    public static void resetHooks() {
        HOOKS.clear();
    }

    /** Runs hooker {@code i} and those after it, then the original; {@code self} is shared. */
    private static Object run(Executable target, List<Hook> hooks, int i, Object[] self,
            Object[] args) throws Throwable {
        if (i == hooks.size()) {
            target.setAccessible(true);
            try {
                if (target instanceof Constructor) {
                    return self[0] = ((Constructor<?>) target).newInstance(args);
                }
                return ((Method) target).invoke(self[0], args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        Call call = new Call(target, hooks, i, self, args);
        try {
            return hooks.get(i).hooker.intercept(call);
        } catch (Throwable t) {
            if (hooks.get(i).mode != XposedInterface.ExceptionMode.PROTECTIVE) throw t;
            // Protective: a fault after proceed keeps its result, one before it runs the rest.
            return call.proceeded ? call.result : call.proceed();
        }
    }

    private static final class Call implements XposedInterface.Chain {
        private final Executable target;
        private final List<Hook> hooks;
        private final int index;
        private final Object[] self;
        private final Object[] args;
        boolean proceeded;
        Object result;

        Call(Executable target, List<Hook> hooks, int index, Object[] self, Object[] args) {
            this.target = target;
            this.hooks = hooks;
            this.index = index;
            this.self = self;
            this.args = args;
        }

        @Override
        public Object getThisObject() {
            return self[0];
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public Object getArg(int i) {
            return args[i];
        }

        @Override
        public Executable getExecutable() {
            return target;
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] newArgs) throws Throwable {
            result = run(target, hooks, index + 1, self, newArgs);
            proceeded = true;
            return result;
        }
    }
}
