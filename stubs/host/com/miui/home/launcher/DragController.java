/*
 * Host stand-in (see host/TargetProcess.java) for the launcher's drag controller: the drag's down
 * point and the move and drop calls ShortcutSlide pins to it. It keeps the last coordinates it got.
 */
package com.miui.home.launcher;

import android.view.MotionEvent;

public class DragController {
    private int mMotionDownX;
    private int mMotionDownY;
    public int lastMoveX;
    public int lastMoveY;

    public DragController(int downX, int downY) {
        mMotionDownX = downX;
        mMotionDownY = downY;
    }

    public void handleMoveEvent(int x, int y, MotionEvent event) {
        lastMoveX = x;
        lastMoveY = y;
    }

    public void drop(float x, float y) {
    }
}
