package android.app.wallpaper;

/**
 * Stand-in for a class of Android 16 that Robolectric 4.18.1's wallpaper shadow names even on
 * Android 15, whose framework jar lacks it; without it android.app.WallpaperManager cannot load
 * on this host. Nothing uses its members.
 */
public final class WallpaperDescription {
}
