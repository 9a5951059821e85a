/*
 * Robolectric tests that start the app the way a user does, through LaunchActivity and then the
 * lockscreen service it starts. They drive the card with synthetic touch events and check its
 * scroll, unlocking, PIN handling, settings, torch, battery, wallpaper colour, alarm and calendar
 * lines. start() runs AsyncTask work inline and idles the main looper, so layout and the wallpaper
 * load are done before any assertion. touch() shares one downTime across the events of a gesture,
 * and render() advances the paused clock while drawing, so that slides reach their end.
 * Preferences written earlier in a test carry into its later start() calls.
 */
package fenrelia.locker.bottombar;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.provider.CalendarContract;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import fenrelia.locker.preferences.Pref;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import stubs.CalendarProvider;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LockscreenTest {
    /**
     * The test application; system services and broadcasts in every test go through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Down time of the current gesture, set on ACTION_DOWN and reused by the following events so
     * that they form one gesture.
     */
    long downTime;

    /** The app's start: LaunchActivity, then the service it starts, with its window laid out. */
    BottomSlider start() {
        // Background work runs on the calling thread, so the wallpaper decode happens inside
        // start(); its onPostExecute runs when the looper is idled below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // LaunchActivity must finish itself in onCreate right after starting the service.
        assertTrue(Robolectric.buildActivity(LaunchActivity.class).create().get().isFinishing());
        // Robolectric records a started service instead of running it, so the test builds the
        // service from the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BottomSlider.class.getName(), started.getComponent().getClassName());
        // create() registers the screen-off receiver and the preference listener; startCommand
        // then shows the window through onStartCommand.
        BottomSlider s = Robolectric.buildService(BottomSlider.class, started).create().startCommand(0, 1).get();
        // Runs the posted work that is already due, such as layout and setWallpaper.
        idle(0);
        return s;
    }

    static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs everything due up to then;
        // idle(0) only runs what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Plays the renderer: draws the card while the clock runs, until a slide has ended. */
    static void render(BottomSlider s) {
        // 40 steps of 20 ms give 800 ms of clock, which the tests treat as enough for any slide to
        // settle.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            idle(20);
            s.frame.draw(canvas);
        }
    }

    /** One finger on the card, t ms after its gesture began. */
    void touch(BottomSlider s, int action, int t, int y) {
        if (action == ACTION_DOWN)
            downTime = SystemClock.uptimeMillis();
        // Every touch is at x 100 with only y changing; the event time is downTime + t, so t set
        // against the y change fixes the finger's speed, which the fling checks rely on.
        s.frame.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + t, action, 100, y, 0));
    }

    void drag(BottomSlider s, int fromY, int toY) {
        // The finger moves over 500 ms, then stays still for 500 ms before lifting, so the release
        // is slow.
        touch(s, ACTION_DOWN, 0, fromY);
        touch(s, ACTION_MOVE, 500, toY);
        touch(s, ACTION_UP, 1000, toY);
        render(s);
    }

    void doubleTap(BottomSlider s) {
        // Two 50 ms taps at the same point, 100 ms apart; the final second of idling lets any
        // pending tap handling finish before the next step.
        for (int tap = 0; tap < 2; tap++) {
            touch(s, ACTION_DOWN, 0, 200);
            touch(s, ACTION_UP, 50, 200);
            idle(100);
        }
        idle(1000);
    }

    @Test
    public void launchShowsTheCard() {
        BottomSlider s = start();
        // The decor view is the service's window view and is attached only while the lockscreen
        // shows.
        assertTrue(s.getDecorView().isAttachedToWindow());
        assertSame(s.frame, s.getDecorView().findViewById(R.id.frame));
        String date = s.getData();
        // The date label is getData() with its first letter upper-cased.
        assertEquals(Character.toUpperCase(date.charAt(0)) + date.substring(1),
                ((TextView) s.findViewById(R.id.date)).getText().toString());
    }

    @Test
    public void adPlaceholderShows() {
        ViewGroup ad = (ViewGroup) start().findViewById(R.id.upperContainer);
        // The first child of the upper container is the TextView that showNativeAd() puts there.
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
    }

    @Test
    public void dragUpUnlocksShortOrTwoFingerDragsDropTheCard() {
        BottomSlider s = start();
        // A slow 100 px drag is too short to unlock, so the card drops back to scroll 0.
        drag(s, 400, 300);
        assertEquals(0, s.frame.getScrollY());

        touch(s, ACTION_DOWN, 0, 400);
        touch(s, ACTION_MOVE, 500, 300);
        // While the finger is down, the card follows it one to one: moving from y 400 to 300
        // scrolls it by 100.
        assertEquals(100, s.frame.getScrollY());
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].y = 300;
        coords[1].y = 200;
        // A second pointer lands during the drag; after rendering, the card is back at 0 instead
        // of following either finger.
        s.frame.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 600, MotionEvent.ACTION_POINTER_DOWN
                | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, new int[]{0, 1}, coords, 0, 1, 1, 0, 0, 0, 0));
        render(s);
        assertEquals(0, s.frame.getScrollY());

        // A slow 200 px drag unlocks; finish() removes the window and nulls the decor view.
        drag(s, 400, 200);
        assertNull(s.getDecorView());
    }

    @Test
    public void flingsSlideTheCard() {
        BottomSlider s = start();
        // A slow release from here would open the card: the fling down closes it.
        touch(s, ACTION_DOWN, 0, 390);
        // The finger reaches y 40 over a full second, then moves down 50 px every 10 ms, so it is
        // moving downward at 5 px per ms when it lifts.
        touch(s, ACTION_MOVE, 1000, 40);
        touch(s, ACTION_MOVE, 1010, 90);
        touch(s, ACTION_MOVE, 1020, 140);
        touch(s, ACTION_UP, 1030, 190);
        render(s);
        assertEquals(0, s.frame.getScrollY());
        assertNotNull(s.getDecorView());

        // 150 px released slowly would close it: the fling up opens it.
        touch(s, ACTION_DOWN, 0, 400);
        // Upward at 5 px per ms, covering 150 px in 30 ms.
        touch(s, ACTION_MOVE, 10, 350);
        touch(s, ACTION_MOVE, 20, 300);
        touch(s, ACTION_UP, 30, 250);
        render(s);
        assertNull(s.getDecorView());
    }

    @Test
    public void doubleTapLocksTheDeviceOnlyThroughAnActiveAdmin() {
        BottomSlider s = start();
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        doubleTap(s);
        // Without an active device admin, turnOffScreen does nothing, so the keyguard stays
        // unlocked.
        assertFalse(keyguard.isKeyguardLocked());
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, DeviceAdminReceiver.class));
        doubleTap(s);
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void screenOffLocksAgainAfterAnUnlock() {
        BottomSlider s = start();
        drag(s, 400, 200);
        assertNull(s.getDecorView());
        // The receiver registered in onCreate gets this broadcast and recreates the lockscreen,
        // because its view was null.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        render(s);
        assertTrue(s.getDecorView().isAttachedToWindow());
        assertEquals(0, s.frame.getScrollY());
        // A touch no longer finishes the lockscreen once it shows again.
        drag(s, 400, 390);
        assertNotNull(s.getDecorView());
    }

    @Test
    public void pinStopsTheCardShortAndChecksTheDigits() {
        // commit() writes synchronously, so the PIN is stored before createLockscreen reads it.
        Pref.get(app).edit().putString(Pref.KEY_PIN, "1234").commit();
        BottomSlider s = start();
        ViewGroup pad = (ViewGroup) s.findViewById(R.id.pin_pad);
        assertEquals(View.VISIBLE, ((View) pad.getParent()).getVisibility());
        // With a PIN, the card's scroll is capped at the frame height less maxSlide, where the pad
        // shows.
        int top = s.frame.getHeight() - app.getResources().getDimensionPixelSize(R.dimen.maxSlide);
        touch(s, ACTION_DOWN, 0, 390);
        touch(s, ACTION_MOVE, 500, 20);
        // A 370 px drag stops at that cap instead of unlocking.
        assertEquals(top, s.frame.getScrollY());
        touch(s, ACTION_UP, 1000, 20);
        render(s);
        assertEquals(top, s.frame.getScrollY());

        View recover = s.findViewById(R.id.recoverPin);
        // Pressing pad children 0, 1, 2 and then 0 again is a wrong PIN, while 0, 1, 2, 3 below is
        // the right one.
        for (int wrong = 1; wrong <= 5; wrong++) {
            assertEquals(View.GONE, recover.getVisibility());
            for (int digit = 0; digit < 4; digit++)
                pad.getChildAt(digit == 3 ? 0 : digit).performClick();
            render(s);
        }
        // After the fifth wrong PIN, the recovery link shows, the card drops back to 0 and the
        // device vibrates for 100 ms.
        assertEquals(View.VISIBLE, recover.getVisibility());
        assertEquals(0, s.frame.getScrollY());
        assertEquals(100, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

        for (int digit = 0; digit < 3; digit++)
            pad.getChildAt(digit).performClick();
        // A later redraw of the card, such as for a battery update, keeps the digits.
        render(s);
        // Each entered digit shows as one asterisk.
        assertEquals("***", ((TextView) s.findViewById(R.id.pin_entry)).getText().toString());
        pad.getChildAt(3).performClick();
        // The right PIN does not remove the window at once; the unlock completes within the
        // following second of clock.
        assertNotNull(s.getDecorView());
        idle(1000);
        assertNull(s.getDecorView());
    }

    @Test
    public void settingsShowAndAPinSecuresAtOnce() {
        BottomSlider s = start();
        // setup() takes the settings activity through create, start and resume, so findPreference
        // finds the inflated entries.
        PreferenceActivity settings = Robolectric.buildActivity(Preferences.class).setup().get();
        assertNotNull(settings.findPreference(Pref.KEY_NEXT_ALARM));
        assertNotNull(settings.findPreference(Pref.KEY_SHOW_EVENTS));
        EditTextPreference pin = (EditTextPreference) settings.findPreference(Pref.KEY_PIN);
        // The PIN field takes numeric password input, so the typed digits are masked.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                pin.getEditText().getInputType());
        View padContainer = (View) s.findViewById(R.id.pin_pad).getParent();
        assertEquals(View.GONE, padContainer.getVisibility());
        // setText stores the value, and the running service's preference listener secures the card
        // at once: maxSlide takes its dimension and the pad becomes visible.
        pin.setText("1234");
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.maxSlide), s.maxSlide);
        assertEquals(View.VISIBLE, padContainer.getVisibility());
    }

    @Test
    public void torchFollowsItsClicks() {
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Camera id 0 is registered because Torch switches the first id in the camera list; the
        // flash feature decides whether the torch button shows.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        BottomSlider s = start();
        ImageView torch = (ImageView) s.findViewById(R.id.torch);
        assertEquals(View.VISIBLE, torch.getVisibility());
        torch.performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals(R.drawable.act_torch_on, shadowOf(torch.getDrawable()).getCreatedFromResId());
        // The window's rotation is locked while the torch is lit and unlocked again when it goes
        // off.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, orientation(s));
        torch.performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(R.drawable.act_torch, shadowOf(torch.getDrawable()).getCreatedFromResId());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, orientation(s));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        // A later start() without the flash feature hides the torch button.
        assertEquals(View.GONE, start().findViewById(R.id.torch).getVisibility());
    }

    static int orientation(BottomSlider s) {
        // Reads the orientation from the window's layout params, the same object that
        // setWindowOrientation updates.
        return ((WindowManager.LayoutParams) s.getDecorView().getLayoutParams()).screenOrientation;
    }

    @Test
    public void batteryShowsLevelAndCharging() {
        BottomSlider s = start();
        // Level 42 of scale 100 gives 42 * 100 / 100 = 42 in batteryReceiver.
        battery(42, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("42%", ((TextView) s.findViewById(R.id.battery)).getText().toString());
        assertEquals(R.drawable.battery_charging, batteryIcon(s));
        battery(41, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("41%", ((TextView) s.findViewById(R.id.battery)).getText().toString());
        assertEquals(R.drawable.battery_normal, batteryIcon(s));
    }

    void battery(int level, int status) {
        // batteryReceiver is registered only while the window shows; idle(0) delivers the
        // broadcast to it.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
        idle(0);
    }

    static int batteryIcon(BottomSlider s) {
        return shadowOf(((ImageView) s.findViewById(R.id.battery_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void wallpaperColoursTheBackPanel() throws Exception {
        // An 8x8 solid bitmap averages to its own colour, so the stored average is known in
        // advance.
        WallpaperManager.getInstance(app).setBitmap(solid(0xFF3366CC));
        BottomSlider s = start();
        // The background holds the wallpaper bitmap itself, while the back panel gets the average
        // colour.
        assertEquals(0xFF3366CC, ((BitmapDrawable) s.mBackground.getBackground()).getBitmap().getPixel(3, 3));
        assertEquals(0xFF3366CC, ((ColorDrawable) s.mBackPanel.getBackground()).getColor());

        WallpaperManager.getInstance(app).setBitmap(solid(0xFF000000));
        s = start();
        // A black wallpaper gives the back panel 0xFF333333 instead of black, so the panel colour
        // does not always equal the stored average.
        assertEquals(0xFF333333, ((ColorDrawable) s.mBackPanel.getBackground()).getColor());
    }

    static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void nextAlarmAndEventShow() {
        // Registers the test calendar provider under the calendar authority, so CalendarHelper's
        // queries reach it.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        ContentResolver cr = app.getContentResolver();
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        long calendarId = ContentUris.parseId(cr.insert(CalendarContract.Calendars.CONTENT_URI, calendar));
        long now = System.currentTimeMillis();
        for (String title : new String[]{"Later", "Dentist"}) {
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            event.put(CalendarContract.Events.TITLE, title);
            // Later starts in two hours and Dentist in one; Later is inserted first, so the result
            // depends on sorting by begin time, not on insert order.
            event.put(CalendarContract.Events.DTSTART, now + (title.equals("Later") ? 7200000 : 3600000));
            event.put(CalendarContract.Events.DTEND, now + 10800000);
            cr.insert(CalendarContract.Events.CONTENT_URI, event);
        }
        Date alarm = new Date(now + 86400000);
        // The next alarm clock, one day ahead, is what the alarm label shows.
        app.getSystemService(AlarmManager.class).setAlarmClock(new AlarmManager.AlarmClockInfo(alarm.getTime(), null),
                PendingIntent.getBroadcast(app, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));

        BottomSlider s = start();
        // The alarm label is the short weekday, a space, and the time as parseTime formats it.
        assertEquals(new SimpleDateFormat("EEE", Locale.getDefault()).format(alarm) + " " + s.parseTime(alarm),
                ((TextView) s.findViewById(R.id.alarm)).getText().toString());
        TextView next = (TextView) s.findViewById(R.id.nextevent);
        // The next event shows its start time, a dash and its title, here the Dentist event an
        // hour away.
        assertEquals(s.parseTime(new Date(now + 3600000)) + " - Dentist", next.getText().toString());
        assertEquals(View.VISIBLE, next.getVisibility());

        // With the alarm setting off and the only calendar hidden, a new start hides both labels
        // but keeps their space, since they become INVISIBLE rather than GONE.
        Pref.get(app).edit().putBoolean(Pref.KEY_NEXT_ALARM, false).commit();
        calendar.put(CalendarContract.Calendars.VISIBLE, 0);
        cr.update(CalendarContract.Calendars.CONTENT_URI, calendar, null, null);
        s = start();
        assertEquals(View.INVISIBLE, s.findViewById(R.id.alarm).getVisibility());
        assertEquals(View.INVISIBLE, s.findViewById(R.id.nextevent).getVisibility());
    }
}
