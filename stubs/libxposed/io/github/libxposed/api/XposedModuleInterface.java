/*
 * Stand-in for the libxposed API's module callbacks (see XposedInterface.java): the framework
 * calls onModuleLoaded once per process and onPackageLoaded for each package in the module's scope.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {

    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageLoadedParam {
        String getPackageName();

        ClassLoader getDefaultClassLoader();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onPackageLoaded(PackageLoadedParam param) {
    }
}
