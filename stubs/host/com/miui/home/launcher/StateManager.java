/*
 * Host stand-in (see host/TargetProcess.java) for the launcher's state manager; it keeps the last
 * state it was sent to.
 */
package com.miui.home.launcher;

public class StateManager {
    public LauncherState state;

    public void goToState(LauncherState state, boolean animated) {
        this.state = state;
    }
}
