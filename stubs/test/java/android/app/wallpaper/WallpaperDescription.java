package android.app.wallpaper;

/**
 * Stand-in for the host, tests only: Robolectric's wallpaper shadow names this SDK 36 class, which
 * android-all 15 lacks; an empty class lets WallpaperManager load.
 */
public class WallpaperDescription {
}
