/*
 * Host stand-in (see host/TargetProcess.java) for the launcher's root drag layer, whose touch stream
 * ShortcutSlide watches.
 */
package com.miui.home.launcher;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SuperDraglayer extends FrameLayout {
    public SuperDraglayer(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return true;
    }
}
