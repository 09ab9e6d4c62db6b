/*
 * Host stand-in (see host/TargetProcess.java) for the launcher's Application class, through which
 * ShortcutSlide reaches the running launcher.
 */
package com.miui.home.launcher;

public class Application {
    public static BaseLauncher sLauncher = new BaseLauncher();

    public static BaseLauncher getLauncher() {
        return sLauncher;
    }
}
