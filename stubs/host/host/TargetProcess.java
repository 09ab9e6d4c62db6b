/*
 * Host stand-in: one target process of the Xposed framework (SystemUI, the launcher, or
 * system_server), played inside a Robolectric test. It gives the process its identity (uid, and an
 * Application that answers with the process's package name), the class loader the framework hands
 * to onPackageLoaded (the stand-in app classes under stubs/host), and a fresh copy of the module's
 * own classes, since each real process loads the module anew. newModule() makes the entry class
 * META-INF/xposed/java_init.list names, for a package scope.list holds; call() and create() are how
 * the process runs its own methods: through XposedModule.dispatch, so the module's hooks run.
 */
package host;

import android.app.Application;
import android.content.Context;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class TargetProcess
        implements XposedModuleInterface.ModuleLoadedParam, XposedModuleInterface.PackageLoadedParam {

    private static final String MODULE_PACKAGE = "io.github.evrito.hyperhand.";

    public final String processName;
    public final String packageName;
    private final int uid;
    private final ClassLoader appLoader = new AppClassLoader(TargetProcess.class.getClassLoader());
    private final ClassLoader moduleLoader = new ModuleClassLoader(TargetProcess.class.getClassLoader());
    private Application app;

    public TargetProcess(String processName, String packageName, int uid) {
        this.processName = processName;
        this.packageName = packageName;
        this.uid = uid;
    }

    @Override
    public String getProcessName() {
        return processName;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public ClassLoader getDefaultClassLoader() {
        return appLoader;
    }

    /** Makes this the running process: its uid, and its Application as the current one. */
    public Context enter() {
        ShadowProcess.setUid(uid);
        if (app == null) {
            final Context base = RuntimeEnvironment.getApplication();
            app = new Application() {
                {
                    attachBaseContext(base);
                }

                @Override
                public String getPackageName() {
                    return packageName;
                }
            };
        }
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mInitialApplication", app);
        return app;
    }

    /** The module's entry class as the framework makes it: named by java_init.list, no arguments. */
    public XposedModule newModule() throws Exception {
        enter();
        if (!lines("scope.list").contains(packageName)) {
            throw new IllegalStateException(packageName + " is not in scope.list");
        }
        Class<?> entry = Class.forName(lines("java_init.list").get(0), true, moduleLoader);
        return (XposedModule) entry.getDeclaredConstructor().newInstance();
    }

    /** The process calls target's method of that name and arity, hooks first. */
    public Object call(Object target, String name, Object... args) throws Throwable {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    return run(m, target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The process constructs one of its classes, hooks first. */
    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> cls, Object... args) throws Throwable {
        for (Constructor<?> c : cls.getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) return (T) run(c, null, args);
        }
        throw new NoSuchMethodException(cls.getName());
    }

    private Object run(Executable e, Object target, Object[] args) throws Throwable {
        enter();
        return XposedModule.dispatch(e, target, args);
    }

    private List<String> lines(String file) throws IOException {
        List<String> out = new ArrayList<>();
        try (InputStream in = moduleLoader.getResourceAsStream("META-INF/xposed/" + file)) {
            for (String l : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!l.trim().isEmpty()) out.add(l.trim());
            }
        }
        return out;
    }

    /** The target app's classes: the stand-ins under stubs/host, and Android's. */
    private static final class AppClassLoader extends ClassLoader {
        AppClassLoader(ClassLoader parent) {
            super(parent);
        }
    }

    /** The module's classes defined afresh for this process; everything else from the parent. */
    private static final class ModuleClassLoader extends ClassLoader {
        ModuleClassLoader(ClassLoader parent) {
            super(parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith(MODULE_PACKAGE)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c != null) return c;
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) throw new ClassNotFoundException(name);
                    byte[] b = in.readAllBytes();
                    return defineClass(name, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
    }
}
