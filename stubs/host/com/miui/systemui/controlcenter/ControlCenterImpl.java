/*
 * Host stand-in (see host/TargetProcess.java) for the control center: HyperHand remembers it after
 * construction, reads its expanded state, and guards its expand entry like the notification
 * shade's.
 */
package com.miui.systemui.controlcenter;

import androidx.lifecycle.MutableLiveData;

public class ControlCenterImpl {
    public final MutableLiveData<Boolean> expandedState = new MutableLiveData<>(false);

    public ControlCenterImpl() {
    }

    public MutableLiveData<Boolean> getExpandedState() {
        return expandedState;
    }

    public void expand() {
        expandedState.setValue(true);
    }
}
