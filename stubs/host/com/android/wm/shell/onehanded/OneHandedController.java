/*
 * Host stand-in (see host/TargetProcess.java) for SystemUI's one-handed controller: HyperHand
 * captures it after construction and enters or leaves one-handed mode through asOneHanded().
 * The impl counts the calls it gets.
 */
package com.android.wm.shell.onehanded;

public class OneHandedController {
    private final OneHandedImpl mImpl = new OneHandedImpl();

    public OneHandedController() {
    }

    public OneHandedImpl asOneHanded() {
        return mImpl;
    }

    public static class OneHandedImpl {
        public int started;
        public int stopped;

        public void startOneHanded() {
            started++;
        }

        public void stopOneHanded() {
            stopped++;
        }
    }
}
