/*
 * Host stand-in: a media app's session as system_server sees it. Its MediaController is listed by
 * Robolectric's MediaSessionManager with the given package and playback state; the session binder
 * behind it keeps the transport commands it receives (skipToNext arrives as "next").
 */
package host;

import android.content.Context;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Process;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class MediaApp {
    public final List<String> commands = new ArrayList<>();

    public MediaApp(Context context, String packageName, int state) {
        ISessionController session = (ISessionController) Proxy.newProxyInstance(
                ISessionController.class.getClassLoader(), new Class<?>[]{ISessionController.class},
                (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "getPackageName": return packageName;
                        default:
                            commands.add(m.getName());
                            // Each other call is only recorded: boolean methods answer false and
                            // the rest null, where a real session would carry out the command or
                            // return its data.
                            return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        MediaController controller =
                new MediaController(context, new MediaSession.Token(Process.myUid(), session));
        ShadowMediaController c = Shadow.extract(controller);
        c.setPackageName(packageName);
        c.setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1f).build());
        ShadowMediaSessionManager msm =
                Shadow.extract(context.getSystemService(MediaSessionManager.class));
        msm.addController(controller);
    }
}
