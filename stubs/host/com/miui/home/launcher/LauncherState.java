/*
 * Host stand-in (see host/TargetProcess.java) for the launcher's states; ShortcutSlide returns to
 * NORMAL to close the shortcut menu.
 */
package com.miui.home.launcher;

public class LauncherState {
    public static final LauncherState NORMAL = new LauncherState();
}
