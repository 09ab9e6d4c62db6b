/*
 * Host stand-in (see host/TargetProcess.java) for the launcher's long-press shortcut menu layer. Its
 * menu holds the item group ShortcutSlide reads (mAppShortcutMenu).
 */
package com.miui.home.launcher;

import android.view.ViewGroup;

public class ShortcutMenuLayer {
    private final ShortcutMenu mShortcutMenu;

    public ShortcutMenuLayer(ViewGroup items) {
        mShortcutMenu = new ShortcutMenu(items);
    }

    public void showShortcutMenu() {
    }

    public void hideShortcutMenu() {
    }

    public static class ShortcutMenu {
        private final ViewGroup mAppShortcutMenu;

        ShortcutMenu(ViewGroup items) {
            mAppShortcutMenu = items;
        }
    }
}
