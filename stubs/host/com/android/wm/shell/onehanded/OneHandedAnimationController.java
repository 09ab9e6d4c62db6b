/*
 * Host stand-in (see host/TargetProcess.java) for SystemUI's one-handed animation controller: it sets
 * up the transition animator, whose interpolator HyperHand replaces.
 */
package com.android.wm.shell.onehanded;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

public class OneHandedAnimationController {
    ValueAnimator setupOneHandedTransitionAnimator(ValueAnimator animator) {
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }
}
