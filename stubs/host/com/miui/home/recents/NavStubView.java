/*
 * Host stand-in (see host/TargetProcess.java) for the launcher's gesture-bar view: the height of its
 * bottom hot space, which HyperHand sets from the launcherHotDp setting.
 */
package com.miui.home.recents;

public class NavStubView {
    public int getHotSpaceHeight() {
        return 40;
    }
}
