/*
 * Binds the shared launch activity to this package: it starts BottomSlider as a service and
 * reports its own class.
 */
package fenrelia.locker.bottombar;

import android.content.Intent;

public class LaunchActivity extends fenrelia.locker.LaunchActivity{

	@Override
	protected void startService() {
		startService(new Intent(this, BottomSlider.class));
	}

    @Override
    protected void setClass() {
        selfClass = LaunchActivity.class;
    }
}
