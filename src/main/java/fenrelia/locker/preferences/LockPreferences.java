package fenrelia.locker.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import fenrelia.locker.R;

/**
 * The settings screen: next alarm, next event and the PIN.
 */
public class LockPreferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
