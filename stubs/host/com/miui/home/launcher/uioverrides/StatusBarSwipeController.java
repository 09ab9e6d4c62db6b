/*
 * Host stand-in (see host/TargetProcess.java) for the launcher's pull-down-the-shade controller,
 * which HyperHand keeps from intercepting a down inside its zone.
 */
package com.miui.home.launcher.uioverrides;

import android.view.MotionEvent;

public class StatusBarSwipeController {
    public boolean canInterceptTouch(MotionEvent event) {
        return true;
    }
}
