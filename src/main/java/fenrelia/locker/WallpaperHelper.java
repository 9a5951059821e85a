/*
 * Reads the system wallpaper file on a background thread and decodes it. It stores the wallpaper's
 * average colour under Pref.KEY_AVERAGECOLOR and hands the full bitmap, as a drawable, to the
 * subclass's setWallpaper on the UI thread. LockScreen.createLockscreen calls load() whenever a
 * helper is set.
 */
package fenrelia.locker;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;

import java.io.IOException;

/**
 * Loads the system wallpaper off the UI thread, stores its average colour as
 * Pref.KEY_AVERAGECOLOR, and hands it to setWallpaper on the UI thread.
 */
public abstract class WallpaperHelper {
    private static final String TAG = "WallpaperHelper";
    private final Context mContext;

    public WallpaperHelper(Context context) {
        mContext = context;
    }

    public abstract void setWallpaper(Drawable d);

    public void load() {
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                try (ParcelFileDescriptor file = WallpaperManager.getInstance(mContext)
                        .getWallpaperFile(WallpaperManager.FLAG_SYSTEM)) {
                    // A null descriptor and an undecodable file both end as null, so nothing is
                    // drawn and the stored colour keeps its earlier value.
                    Bitmap wallpaper = file == null ? null : BitmapFactory.decodeFileDescriptor(file.getFileDescriptor());
                    if (wallpaper == null)
                        return null;
                    // Filtered scaling down to a single pixel blends every pixel into one; an 8x8
                    // bitmap filled with 0xFF3366CC averages to that same colour.
                    int average = Bitmap.createScaledBitmap(wallpaper, 1, 1, true).getPixel(0, 0);
                    Pref.get(mContext).edit().putInt(Pref.KEY_AVERAGECOLOR, average).apply();
                    return new BitmapDrawable(mContext.getResources(), wallpaper);
                } catch (IOException | SecurityException e) {
                    Log.w(TAG, "no wallpaper: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Drawable wallpaper) {
                // Runs on the UI thread; a null result leaves the current background as it is.
                if (wallpaper != null)
                    setWallpaper(wallpaper);
            }
        }.execute();
    }
}
