/*
 * Host stand-in (see host/TargetProcess.java) for the launcher's SystemUI proxy, which forwards
 * status-bar touches to SystemUI; HyperHand holds them back after a down in its zone.
 */
package com.miui.home.recents;

import android.view.MotionEvent;

public class SystemUiProxyWrapper {
    public boolean onStatusBarMotionEvent(MotionEvent event) {
        return true;
    }
}
