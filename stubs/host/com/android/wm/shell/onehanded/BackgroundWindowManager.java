/*
 * Host stand-in (see host/TargetProcess.java) for SystemUI's one-handed background layer: HyperHand
 * paints its mBackgroundView after the layer is set up or shown.
 */
package com.android.wm.shell.onehanded;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class BackgroundWindowManager {
    private final Context mContext;
    private View mBackgroundView;

    public BackgroundWindowManager(Context context) {
        mContext = context;
    }

    public void initView() {
        mBackgroundView = new FrameLayout(mContext);
    }

    public void showBackgroundLayer() {
    }
}
