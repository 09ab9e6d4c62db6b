/*
 * Host stand-in for the device's wallpaper, as WallpaperManager hands it to SystemUI. Robolectric's
 * own shadow of WallpaperManager needs a class SDK 35 lacks (android.app.wallpaper
 * .WallpaperDescription), so this one (listed in robolectric.properties) takes its place, with only
 * what BlurBg reads: the wallpaper set by setWallpaper, none until then (not even the framework's
 * built-in one), and its id.
 */
package host;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {
    private static Bitmap wallpaper;
    private static int id;

    /** The device's wallpaper from now on; each one gets a new id. */
    public static void setWallpaper(Bitmap bitmap) {
        wallpaper = bitmap;
        id++;
    }

    @Implementation
    protected Drawable getDrawable() {
        return wallpaper == null ? null : new BitmapDrawable(null, wallpaper);
    }

    @Implementation
    protected Drawable getBuiltInDrawable() {
        return null;
    }

    @Implementation
    protected int getWallpaperId(int which) {
        return wallpaper == null ? -1 : id;
    }

    @Resetter
    public static void reset() {
        wallpaper = null;
        id = 0;
    }
}
