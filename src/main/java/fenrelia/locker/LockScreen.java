package fenrelia.locker;

import android.app.Service;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import fenrelia.library.tool;
import fenrelia.locker.ads.GlobalAdProvider;
import fenrelia.locker.preferences.Pref;

import java.util.Date;

/**
 * A lockscreen as a service: it shows the flavour's layout in an overlay window, and keeps running
 * after an unlock to lock again when the screen goes off.
 */
public abstract class LockScreen extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    public enum Pages {main, pin}

    protected WallpaperHelper mWallpaperHelper;
    /**
     * Set when a PIN is set: the lockscreen unlocks only with it.
     */
    protected boolean securityProtected;
    protected Pages currentPage;
    protected GlobalAdProvider adsProvider;
    protected WindowManager.LayoutParams currentWindowParams;
    protected SimpleDisplayMetrics mSimpleDisplayMetrics;
    protected int wrongPinCount;
    /**
     * The window's view while the lockscreen shows, null once it is finished.
     */
    protected View mainView;
    private String enteredPin = "";

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onScreenOff();
        }
    };

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                    / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            setBattery(level, intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0) == BatteryManager.BATTERY_STATUS_CHARGING);
        }
    };

    public abstract void enableSecurity();

    public abstract void setBattery(int level, boolean charging);

    public abstract void setFitSystemWindow();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        Pref.get(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mainView == null)
            createLockscreen();
        return START_STICKY;
    }

    /**
     * Shows the lockscreen's window; the wallpaper follows once it is loaded.
     */
    protected void createLockscreen() {
        securityProtected = isPinSet(Pref.get(this));
        currentPage = Pages.main;
        mSimpleDisplayMetrics = new SimpleDisplayMetrics(getResources());
        // Inflated in the service itself, so that the views' context is the lockscreen.
        mainView = LayoutInflater.from(this).cloneInContext(this).inflate(R.layout.lockscreen, null);
        currentWindowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                tool.atLeast(Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        windowManager().addView(mainView, currentWindowParams);
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (mWallpaperHelper != null)
            mWallpaperHelper.load();
    }

    public View findViewById(int id) {
        return mainView == null ? null : mainView.findViewById(id);
    }

    public View getDecorView() {
        return mainView;
    }

    /**
     * Takes the window away; the service stays.
     */
    public void finish() {
        if (mainView == null)
            return;
        unregisterReceiver(batteryReceiver);
        windowManager().removeView(mainView);
        mainView = null;
    }

    public String getData() {
        return DateUtils.formatDateTime(this, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
    }

    public String parseTime(Date date) {
        return DateFormat.getTimeFormat(this).format(date);
    }

    /**
     * Locks the device through the app's own device admin; a device refuses it while that admin
     * is not active.
     */
    public void turnOffScreen() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        if (dpm.isAdminActive(new ComponentName(this, DeviceAdminReceiver.class)))
            dpm.lockNow();
    }

    public void vibrate(int ms) {
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(ms);
    }

    public void lockRotation() {
        setWindowOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public void unlockRotation() {
        setWindowOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void setWindowOrientation(int orientation) {
        currentWindowParams.screenOrientation = orientation;
        if (mainView != null)
            windowManager().updateViewLayout(mainView, currentWindowParams);
    }

    public void onWrongPin() {
        clearPin();
    }

    public void clearPin() {
        enteredPin = "";
        TextView entry = (TextView) findViewById(R.id.pin_entry);
        if (entry != null)
            entry.setText("");
    }

    /**
     * The screen went off: the lockscreen shows again if it was unlocked.
     */
    public void onScreenOff() {
        if (mainView == null)
            createLockscreen();
    }

    public void unlock() {
        wrongPinCount = 0;
        clearPin();
        finish();
    }

    /**
     * The PIN pad's digits: once as many digits as the PIN has are entered, the PIN is checked.
     */
    public void onClick(View v) {
        if (v.getParent() != findViewById(R.id.pin_pad))
            return;
        enteredPin += ((TextView) v).getText();
        ((TextView) findViewById(R.id.pin_entry)).setText(enteredPin.replaceAll(".", "*"));
        String pin = Pref.getString(this, Pref.KEY_PIN, "");
        if (enteredPin.length() >= pin.length()) {
            if (enteredPin.equals(pin))
                unlock();
            else
                onWrongPin();
        }
    }

    /**
     * A PIN set while the lockscreen shows secures it at once; other settings apply at the next
     * createLockscreen().
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (Pref.KEY_PIN.equals(key) && mainView != null) {
            securityProtected = isPinSet(prefs);
            if (securityProtected)
                enableSecurity();
        }
    }

    @Override
    public void onDestroy() {
        finish();
        unregisterReceiver(screenOffReceiver);
        Pref.get(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private static boolean isPinSet(SharedPreferences prefs) {
        return !prefs.getString(Pref.KEY_PIN, "").isEmpty();
    }

    private WindowManager windowManager() {
        return (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    /**
     * The display's figures that the lockscreens lay out with.
     */
    public static class SimpleDisplayMetrics {
        /**
         * Height of the soft navigation bar in portrait, in pixels.
         */
        public final int softBarHeightPortrait;

        SimpleDisplayMetrics(Resources res) {
            int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
            softBarHeightPortrait = id > 0 ? res.getDimensionPixelSize(id) : 0;
        }
    }
}
