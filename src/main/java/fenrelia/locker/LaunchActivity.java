package fenrelia.locker;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Bundle;

/**
 * The app's start: each flavour names its class and starts its lockscreen service, then this
 * activity finishes.
 */
public abstract class LaunchActivity extends Activity {
    protected Class<?> selfClass;
    private static KeyguardManager.KeyguardLock keyguardLock;

    protected abstract void startService();

    protected abstract void setClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setClass();
        keyguardLock = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock(selfClass.getName());
        startService();
        finish();
    }

    /**
     * Lets the device's own keyguard go once the lockscreen unlocks; does nothing before
     * LaunchActivity has run in this process.
     */
    public static void dismissKeyGuardPIN() {
        if (keyguardLock != null)
            keyguardLock.disableKeyguard();
    }
}
