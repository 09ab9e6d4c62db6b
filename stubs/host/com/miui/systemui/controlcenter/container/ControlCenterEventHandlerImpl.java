/*
 * Host stand-in (see host/TargetProcess.java) for the control center's touch handler, whose expand
 * gestures HyperHand records as shade intents.
 */
package com.miui.systemui.controlcenter.container;

import android.view.MotionEvent;

public class ControlCenterEventHandlerImpl {
    public boolean handleExpandEvent(MotionEvent event) {
        return true;
    }
}
