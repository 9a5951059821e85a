/*
 * Reuses the shared lock preferences screen unchanged under this package's class.
 */
package fenrelia.locker.bottombar;

import fenrelia.locker.preferences.LockPreferences;

public class Preferences extends LockPreferences {
}
