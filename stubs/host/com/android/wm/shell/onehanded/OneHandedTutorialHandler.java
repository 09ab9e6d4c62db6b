/*
 * Host stand-in (see host/TargetProcess.java) for SystemUI's one-handed tutorial banner, whose view
 * creation HyperHand follows to refresh the overlay.
 */
package com.android.wm.shell.onehanded;

import android.content.Context;
import android.view.View;

public class OneHandedTutorialHandler {
    private View mTutorialView;

    public void createViewAndAttachToWindow(Context context) {
        mTutorialView = new View(context);
    }
}
