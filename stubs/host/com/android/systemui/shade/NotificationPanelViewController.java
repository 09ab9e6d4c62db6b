/*
 * Host stand-in (see host/TargetProcess.java) for SystemUI's notification shade controller: its
 * expand entry, which HyperHand blocks during a zone gesture and otherwise reports to TopShade.
 */
package com.android.systemui.shade;

public class NotificationPanelViewController {
    public int expanded;
    private float mExpandedFraction;

    public void expand(boolean animate) {
        expanded++;
        mExpandedFraction = 1f;
    }
}
