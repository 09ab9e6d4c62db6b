/*
 * Host stand-in (see host/TargetProcess.java) for SystemUI's one-handed background layer: initView
 * gives mBackgroundView the host's scrim colour (getThemeColorForBackground). HyperHand paints that
 * view after the layer is set up or shown, and reads the colour back when its blur is switched off.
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
        mBackgroundView.setBackgroundColor(getThemeColorForBackground());
    }

    int getThemeColorForBackground() {
        return 0xFFF2F2F2;
    }

    public void showBackgroundLayer() {
    }
}
