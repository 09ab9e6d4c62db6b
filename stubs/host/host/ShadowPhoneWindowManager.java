/*
 * Host stand-in for system_server's window-manager policy. Robolectric's android-all already holds
 * com.android.server.policy.PhoneWindowManager, so the stand-in is a shadow of it (listed in
 * robolectric.properties): key events are queued through interceptKeyBeforeQueueing, which passes
 * them to the user (1) unless a hook consumes them (0).
 */
package host;

import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.server.policy.PhoneWindowManager", isInAndroidSdk = false)
public class ShadowPhoneWindowManager {
    @Implementation
    protected int interceptKeyBeforeQueueing(KeyEvent event, int policyFlags) {
        return 1;
    }
}
