package fenrelia.locker.bottombar;

import android.content.Intent;

/**
 * Starts BottomSlider, the card lockscreen, as a service.
 */
public class LaunchActivity extends fenrelia.locker.LaunchActivity{

	@Override
	protected void startService() {
		Intent _serviceIntent = new Intent(this, BottomSlider.class);
		startService(_serviceIntent);
	}

    @Override
    protected void setClass() {
        selfClass = LaunchActivity.class;
    }
}
