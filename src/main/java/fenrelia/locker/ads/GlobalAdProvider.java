package fenrelia.locker.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import fenrelia.locker.LockScreen;

/**
 * Stand-in for the ad service, which is not rebuilt here: showNativeAd() puts a plain placeholder
 * reading "Ad" into the container.
 */
public class GlobalAdProvider {
    private final Context mContext;
    private ViewGroup mContainer;

    public GlobalAdProvider(Context context, LockScreen lockScreen) {
        mContext = context;
    }

    public void setSetAdContainer(ViewGroup container) {
        mContainer = container;
    }

    public void showNativeAd() {
        TextView ad = new TextView(mContext);
        ad.setText("Ad");
        ad.setTextColor(0xFFFFFFFF);
        mContainer.removeAllViews();
        mContainer.addView(ad);
    }
}
