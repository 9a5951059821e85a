package fenrelia.locker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import fenrelia.logger.Log;

/**
 * The camera flash as a torch, through CameraManager's torch mode. The state belongs to the
 * process, since the lockscreen makes a new Torch each time it shows.
 */
public class Torch {
    private static final String TAG = "Torch";
    private static boolean lightOn;
    private static CameraManager cameraManager;

    public boolean isLightOn() {
        return lightOn;
    }

    /**
     * Turns the light on when it is off, and off when it is on; answers the new state.
     */
    public boolean toggleLight(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        setLight(!lightOn);
        return lightOn;
    }

    public void turnLightOff() {
        setLight(false);
    }

    private void setLight(boolean on) {
        if (cameraManager == null)
            return;
        try {
            cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], on);
            lightOn = on;
        } catch (CameraAccessException e) {
            Log.w(TAG, "torch mode: " + e.getMessage());
        }
    }

    public void onDestroy() {
        turnLightOff();
        cameraManager = null;
    }

    public static boolean hasFlash(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
