/*
 * Host stand-in (see host/TargetProcess.java) for SystemUI's launcher proxy service. Its first
 * anonymous class, LauncherProxyService$1, is the binder the launcher forwards status-bar touches
 * through (transaction 10); HyperHand swallows them during a zone gesture.
 */
package com.android.systemui.recents;

import android.os.Binder;
import android.os.Parcel;

public class LauncherProxyService {
    public final Binder mSysUiProxy = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            return false;
        }
    };
}
