/*
 * Host stand-in (see host/TargetProcess.java) for the launcher's dragged icon: ShortcutSlide freezes
 * its moves while a slide toward the shortcut menu is under way.
 */
package com.miui.home.launcher;

import com.miui.home.dragdrop.IDragObject;

public class DragObject implements IDragObject {
    public void move(int x, int y) {
    }
}
