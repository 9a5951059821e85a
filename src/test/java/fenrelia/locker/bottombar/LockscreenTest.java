package fenrelia.locker.bottombar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockscreenTest {

    static BottomSlider start() {
        assertTrue(Robolectric.buildActivity(LaunchActivity.class).create().get().isFinishing());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BottomSlider.class.getName(), started.getComponent().getClassName());
        BottomSlider s = Robolectric.buildService(BottomSlider.class, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    @Test
    public void launchShowsTheCard() {
        BottomSlider s = start();
        assertTrue(s.getDecorView().isAttachedToWindow());
        assertSame(s.frame, s.getDecorView().findViewById(R.id.frame));
        String date = s.getData();
        assertEquals(Character.toUpperCase(date.charAt(0)) + date.substring(1),
                ((TextView) s.findViewById(R.id.date)).getText().toString());
    }
}
