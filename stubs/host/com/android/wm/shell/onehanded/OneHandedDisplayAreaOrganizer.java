/*
 * Host stand-in (see host/TargetProcess.java) for SystemUI's one-handed display-area organizer: it
 * holds the enter/exit animation duration, 600 ms as the system sets it, which HyperHand rescales.
 */
package com.android.wm.shell.onehanded;

public class OneHandedDisplayAreaOrganizer {
    private int mEnterExitAnimationDurationMs;

    public OneHandedDisplayAreaOrganizer() {
        mEnterExitAnimationDurationMs = 600;
    }
}
