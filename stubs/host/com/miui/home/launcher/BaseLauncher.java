/*
 * Host stand-in (see host/TargetProcess.java) for the launcher activity: its state manager and the
 * shortcut-menu callbacks ShortcutSlide hooks.
 */
package com.miui.home.launcher;

import com.miui.home.dragdrop.IDragObject;
import com.miui.home.state.api.CancelShortcutMenuReason;

public class BaseLauncher {
    private final StateManager mStateManager = new StateManager();

    public StateManager getStateManager() {
        return mStateManager;
    }

    public void onDragOverThresholdWhenShortcutMenuShowing(IDragObject dragObject) {
    }

    public void cancelShortcutMenu(int flag, CancelShortcutMenuReason reason) {
    }
}
