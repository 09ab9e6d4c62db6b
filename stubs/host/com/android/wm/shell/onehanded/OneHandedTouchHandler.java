/*
 * Host stand-in (see host/TargetProcess.java) for SystemUI's one-handed touch monitor, whose input
 * events HyperHand watches.
 */
package com.android.wm.shell.onehanded;

import android.view.InputEvent;

public class OneHandedTouchHandler {
    private void onInputEvent(InputEvent ev) {
    }
}
