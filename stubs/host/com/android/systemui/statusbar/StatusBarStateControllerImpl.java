/*
 * Host stand-in (see host/TargetProcess.java) for SystemUI's status-bar state controller, whose
 * state changes HyperHand reports to TopShade as a settled shade.
 */
package com.android.systemui.statusbar;

public class StatusBarStateControllerImpl {
    public boolean setState(int state) {
        return true;
    }
}
