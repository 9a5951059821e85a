/*
 * Implements a lockscreen whose card is dragged or flung upward to unlock or to reveal a PIN pad,
 * and pulled back down to cover it. Each touch on the card goes to onTouchListener, which gives
 * the gesture detector the first chance (flings, double tap) and otherwise drags the card and
 * picks a slide direction on release. ScrollingLayout animates the slide and calls back
 * onSlideUpFinished or onSlideDownFinished, which unlock or clear the PIN. The maxSlide field is
 * shared with ScrollingLayout and limits how far up the card travels. createLockscreen must run
 * before the other methods because it assigns frame, torch, gd and the background views.
 * AsyncEvents loads the next alarm and calendar event off the UI thread and fills the matching
 * text views.
 */
package fenrelia.locker.bottombar;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import fenrelia.library.tool;
import fenrelia.locker.CalendarHelper;
import fenrelia.locker.LockScreen;
import fenrelia.locker.Torch;
import fenrelia.locker.WallpaperHelper;
import fenrelia.locker.ads.GlobalAdProvider;
import fenrelia.locker.notification.NotificationList;
import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The implementation of the lockscreen with the card at the bottom
 */
public class BottomSlider extends LockScreen implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final int MIN_WRONG_PIN_RECOVERY = 0;

    protected static final String TAG = "BottomSlider";

    /**
     * The sliding card. Its scroll offset is what moves, not its position: 0 means fully down, and
     * getHeight() - maxSlide is the highest stop.
     */
    ScrollingLayout frame;

    /**
     * Set by unlock(); after that, any touch that gets past the gesture detector finishes the
     * lockscreen, until createLockscreen() shows it again.
     */
    boolean pexit = false;

    /**
     * Raw screen Y of the finger at ACTION_DOWN. Together with framePosition, the card's scroll
     * offset at that moment, it turns finger travel into a new offset.
     */
    int startY;
    int framePosition;
    /**
     * Height of the background view, read again on each ACTION_DOWN. The release thresholds in
     * onTouchListener are fractions of it.
     */
    int height;
    /**
     * How far short of a full-height scroll the card stops. It is 0 without security and a
     * dimension resource once enableSecurity runs. ScrollingLayout reads it through its context.
     */
    int maxSlide;

    long lasttime = 0;
    int lasty = 0;

    Torch torch;
    ImageView torchIndicator;

    protected GestureDetector gd;

    protected View mBackPanel;
    protected View mBackground;

    /**
     * Cleared while enableSecurity or requestUnlock runs a programmatic slide, then set again
     * after 500 ms. While it is false every touch is swallowed.
     */
    private boolean touchEnabled = true;
    private boolean mShowAlarm;
    private boolean mShowNextEvent;
    private AsyncEvents mAsyncEvents;
    private NotificationList mNotificationList;

    /**
     * At each scroll
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        // Largest pointer count seen since the last ACTION_DOWN, which resets it.
        int totaltouch;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (!touchEnabled) {
                return true;
            }

            // When wake-up is enabled, a new touch clears the notification list's wake-up helper
            // before anything else handles the event.
            if (NotificationList.wakeUpEnabled && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mNotificationList.mWakeUpHelper.clear();
            }

            // If a gesture is recognized, everything is done. Do not even continue!
            if (gd.onTouchEvent(event)) {
                return true;
            }

            if (pexit) {
                finish();
                return true;
            }
            
            // Once a second finger has been seen, every later non-DOWN event slides the card back
            // down if it is raised, and is left unhandled.
            totaltouch = Math.max(totaltouch, event.getPointerCount());
            if (totaltouch > 1 && event.getAction() != MotionEvent.ACTION_DOWN) {
                if (frame.getScrollY() != 0) {
                    frame.slideDown();
                }
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_DOWN:
                    // Touches whose distance from the frame's bottom edge, frame height minus
                    // touch Y, is smaller than the current scroll offset are not claimed.
                    if (frame.getScrollY() > frame.getHeight() - event.getY()) {
                        return false;
                    }
                    if (event.getActionIndex() > 1) {
                        return false;
                    }
                    totaltouch = event.getPointerCount();
                    framePosition = frame.getScrollY();
                    startY = (int) event.getRawY();
                    height = findViewById(R.id.background).getHeight();
                    lasttime = System.currentTimeMillis();
                    lasty = (int) event.getRawY();
                    // falls through: apply the clamped starting position
                case MotionEvent.ACTION_MOVE:
                    // Upward finger travel raises the offset, which is then clamped to the range 0
                    // to frame height minus maxSlide. Example: framePosition 0, startY 1000,
                    // finger at 800 gives 200.
                    int newposition = framePosition + (int) (startY - event.getRawY());
                    if (newposition > (frame.getHeight() - maxSlide)) {
                        newposition = frame.getHeight() - maxSlide;
                    }
                    if (newposition < 0) {
                        newposition = 0;
                    }
                    // Because the argument is an int, this calls ScrollingLayout.setY(int), which
                    // scrolls the content, rather than View.setY(float).
                    frame.setY(newposition);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release rule: dragging up more than a third of height slides up, and
                    // dragging down more than 20 dp slides down. A smaller drag settles toward the
                    // nearer end by the start offset. Example: height 1800, drag up 700 > 600, so
                    // the card slides up.
                    int dist = (int) (startY - event.getRawY());

                    if (dist > (height / 3)) {
                        frame.slideUp(500);
                    } else if (dist < -tool.dpToPx(20)) {
                        frame.slideDown(500);
                    } else if (framePosition < (height / 2)) {
                        frame.slideDown();
                    } else {
                        frame.slideUp(500);
                    }
                    return false;
            }
            return true;
        }
    };


    @SuppressLint("InlinedApi")
    @Override
    protected void createLockscreen() {
        // The wallpaper helper is created once and kept across later createLockscreen calls.
        if (mWallpaperHelper == null) {
            mWallpaperHelper = new WallpaperHelper(getBaseContext()) {
                @Override
                public void setWallpaper(Drawable d) {
                    if (mBackground == null || mBackPanel == null) {
                        return; // lock hasn't yet been initialized
                    }
                    mBackground.setBackgroundDrawable(d);
                    // The stored average wallpaper colour tints the back panel. Pure black, which
                    // is also the default, is replaced by dark grey 0xFF333333.
                    int color = Pref.getInt(BottomSlider.this.getBaseContext(), Pref.KEY_AVERAGECOLOR, Color.BLACK);
                    if(color == Color.BLACK)
                        color = 0xFF333333;
                    mBackPanel.setBackgroundColor(color);
                }
            };
        }
        super.createLockscreen();
        // The lockscreen is showing again, so touches must stop finishing it.
        pexit = false;
        // Without security, maxSlide is 0 so the card can scroll its full height and unlock. With
        // security, enableSecurity sets the shorter stop.
        if (securityProtected) {
            enableSecurity();
        }
        else
            maxSlide=0;

        // Both flags are read here, before AsyncEvents starts, because its background work and
        // onPostExecute depend on them.
        mShowAlarm = Pref.getBoolean(this, Pref.KEY_NEXT_ALARM, true);
        mShowNextEvent = Pref.getBoolean(this, Pref.KEY_SHOW_EVENTS, true);

        frame = (ScrollingLayout) findViewById(R.id.frame);
		mNotificationList = frame.findViewById(R.id.notificationList);
		
        // Every touch on the card, including those inside the notification list area, goes through
        // onTouchListener.
        frame.setOnTouchListener(onTouchListener);

        torch = new Torch();
        torchIndicator = frame.findViewById(R.id.torch);

        // The indicator starts in step with the light's current state, which can persist from an
        // earlier session.
        if (torch.isLightOn()) {
            torchIndicator.setImageResource(R.drawable.act_torch_on);
        }
        else
            torchIndicator.setImageResource(R.drawable.act_torch);


        if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB)) {
            getDecorView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        currentPage = Pages.main;
        // If there's a security system in place to protect lockscreen, user is not allowed to close it.
        if (currentPage != null && currentPage == Pages.pin) {
            frame.setVisibility(View.INVISIBLE);
        }

        // These two views stay null until this point. The null checks in setWallpaper and
        // setFitSystemWindow cover calls that arrive earlier.
        mBackground = findViewById(R.id.background);
        mBackPanel = findViewById(R.id.backpanel);
        // Both stay black until the wallpaper helper supplies a drawable and tint.
        mBackPanel.setBackgroundColor(Color.BLACK);
        mBackground.setBackgroundColor(Color.BLACK);
        setDate();

        // The task's result fills the alarm and event views. onDestroy cancels it if it is still
        // running.
        mAsyncEvents = new AsyncEvents();
        mAsyncEvents.execute();

        gd = new GestureDetector(this,
                new GestureDetector.OnGestureListener() {

                    int minVelocity = 1500;

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                            float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {

                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                                           float velocityX, float velocityY) {
                        int velocity = (int) velocityY;

                        // The threshold is recomputed on each fling as a quarter of the platform's
                        // maximum fling velocity, replacing the initial 1500.
                        minVelocity = ViewConfiguration.get(frame.getContext()).getScaledMaximumFlingVelocity() / 4;

                        Log.d(TAG, "Speed: " + velocity + " MIN " + minVelocity);
                        // A negative velocity is an upward fling. Duration is remaining distance
                        // over velocity, so it comes out negative, and slideUp takes its absolute
                        // value and caps it. Example: height 1600, offset 0, velocity -4000 gives
                        // -0.4 × 2000 = -800, so 500 ms.
                        if (velocity < -minVelocity) {

                            // distance / velocity = time
                            float duration = (frame.getHeight() - frame.getScrollY()) / velocityY;
                            frame.slideUp((int) (duration * 2000));
                            return true;
                        } else if (velocity > minVelocity) {
                            // A downward fling: the current offset over a positive velocity,
                            // scaled the same way.
                            float duration = frame.getScrollY() / velocityY;
                            frame.slideDown((int) (duration * 2000));
                            return true;
                        }

                        return false;
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        return false;
                    }

                });

        gd.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false; // single tap managed by onGestureListener
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false; // double tap managed by OnDoubleTapListener
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap turns the screen off only when the card is fully down. A raised card
                // consumes the double tap instead.
                if (frame.isAllDown() ) {
                    turnOffScreen();
                    return false;
                }
                return true;
            }
        });

        setFitSystemWindow();

        // Only builds whose resources set containsAds put a native ad into the upper container.
        if (getResources().getBoolean(R.bool.containsAds)) {
            ViewGroup vg = (ViewGroup)findViewById(R.id.upperContainer);
            adsProvider = new GlobalAdProvider(vg.getContext(), this);
            adsProvider.setSetAdContainer(vg);
            adsProvider.showNativeAd();
        }
    }

    public void setDate() {
        TextView datetv = (TextView) findViewById(R.id.date);
        String s = getData();
        // Upper-cases the first character in the default locale. substring(0, 1) needs getData to
        // return at least one character.
        String currentDate = s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
        datetv.setText(currentDate);
    }

    @Override
    public void setBattery(int level, boolean charging) {
        // The percentage text is optional in the layout, so it is null-checked. The icon view is
        // expected to exist.
        TextView battery = (TextView) findViewById(R.id.battery);
        if (battery != null)
            battery.setText(level + "%");
        ImageView battery_icon = (ImageView) findViewById(R.id.battery_icon);
        Drawable bat;
        if (charging)
            bat = getResources().getDrawable(R.drawable.battery_charging);
        else
            bat = getResources().getDrawable(R.drawable.battery_normal);

        battery_icon.setImageDrawable(bat);
    }

    @Override
    public void setFitSystemWindow() {
        // Only portrait or large-screen layouts are padded. Posting defers the work until the
        // frame has been laid out.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                || getResources().getBoolean(R.bool.is_large_screen)) {

            frame.post(new Runnable() {
                @Override
                public void run() {
                    // Skipped before the views exist and for TYPE_SYSTEM_ERROR windows. Otherwise
                    // the background gets 20 dp top padding and both views get bottom padding of
                    // the soft bar height.
                    if (mBackground == null || mBackPanel == null
                            || currentWindowParams.type == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR)
                        return;
                    mBackground.setPadding(0, tool.dpToPx(20), 0, mSimpleDisplayMetrics.softBarHeightPortrait);
                    mBackPanel.setPadding(0, 0, 0, mSimpleDisplayMetrics.softBarHeightPortrait);
                }
            });
        }
    }


    @Override
    public void enableSecurity() {
        // Security enabled.
        if (frame != null && !frame.isAllDown()) {
            touchEnabled = false;
            frame.slideDown(400);
            frame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    touchEnabled = true;
                }
            }, 500);
        }
        // From here on, the card stops maxSlide short of the top, and the PIN pad's container is
        // made visible.
        maxSlide = getResources().getDimensionPixelSize(R.dimen.maxSlide);
        View v = findViewById(R.id.pin_pad);
        if (v != null)
            ((View) v.getParent()).setVisibility(View.VISIBLE);
    }


    /**
     * Drops the card to cover the PIN, vibrates for 100 ms, and then lets LockScreen handle the
     * wrong PIN.
     */
    public void onWrongPin() {
        frame.slideDown();
        vibrate(100);
        // Post-increment compares the old count, so the recovery view appears once more than three
        // wrong entries were already counted.
        if (wrongPinCount++ > 3) {
            findViewById(R.id.recoverPin).setVisibility(View.VISIBLE);
        }
        super.onWrongPin();
    }

    /**
     * Slides the card up programmatically, ignoring touches for the 500 ms the slide may take.
     */
    public void requestUnlock() {
        touchEnabled = false;
        frame.slideUp(500);
        frame.postDelayed(new Runnable() {
            @Override
            public void run() {
                touchEnabled = true;
            }
        }, 500);
    }

    /**
     * Called by ScrollingLayout when an upward slide ends.
     */
    public void onSlideUpFinished() {
        if (!securityProtected)
            // If the security system is not true, unlock the phone when scrolling up finishes
            // otherwise (pin code required) nothing should happen: the user still has to provide the code
            unlock();
    }

    /**
     * Called by ScrollingLayout when a downward slide ends, so any partly typed PIN is cleared
     * when the card covers the pad.
     */
    public void onSlideDownFinished() {
        clearPin();
    }

    @Override
    public void onScreenOff() {
        super.onScreenOff();
        // The card goes back down when the screen turns off.
        frame.slideDown();
    }

    @SuppressLint("MissingSuperCall")
    // Ignoring super call
    public void unlock() {
        Log.v(TAG,"unlock");
        // Any later touch that the gesture detector does not take now finishes the lockscreen.
        pexit = true;

        if (torch.isLightOn()) {
            torch.turnLightOff();
        }
        // The torch is switched off and the keyguard PIN dismissed before the lockscreen goes
        // away.
        LaunchActivity.dismissKeyGuardPIN();

        // With security, mainView fades from alpha 1 to 0 first. Without it, or below Honeycomb,
        // LockScreen unlocks at once.
        if (securityProtected && tool.atLeast(Build.VERSION_CODES.HONEYCOMB)) {
            // fade out first, then let the parent unlock
            ValueAnimator fadeOut = ValueAnimator.ofFloat(1, 0);
            fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (mainView != null)
                        mainView.setAlpha((Float) animation.getAnimatedValue());
                }
            });
            fadeOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The parent unlock runs only after the fade has finished.
                    BottomSlider.super.unlock();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            if (!fadeOut.isRunning())
                fadeOut.start();
        } else {
            super.unlock();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.torch:
                // toggleLight returns the new state. Rotation is locked while the light is on and
                // unlocked when it goes off.
                boolean result = torch.toggleLight(this);
                if (result) {
                    ((ImageView) v).setImageResource(R.drawable.act_torch_on);
                    lockRotation();
                } else {
                    ((ImageView) v).setImageResource(R.drawable.act_torch);
                    unlockRotation();
                }

                break;
        }
    }

    @Override
    public void onDestroy() {
        // Releases the torch and stops a pending AsyncEvents before LockScreen tears down.
        torch.onDestroy();
        if (mAsyncEvents != null) {
            mAsyncEvents.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Reads the next alarm and calendar event in doInBackground, then shows or hides the alarm,
     * event, torch and notification padding in onPostExecute on the UI thread.
     */
    protected class AsyncEvents extends AsyncTask<Object, Integer, Boolean> {

        private static final String TAG = "AsyncExtra";
        private String nextEventString = "";
        private String nextAlarmString;
        private long startMs;

        public AsyncEvents() {

        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Start time for the elapsed-time log in onPostExecute.
            startMs = System.currentTimeMillis();

            if (mShowAlarm) {
                nextAlarmString = getNextAlarm();
            }
            if (mShowNextEvent) {
                CalendarHelper calendarHelper = new CalendarHelper(getBaseContext());
                CalendarHelper.EventInfo next = calendarHelper.loadNextEvent();
                if (next != null) {
                    // Prefers the event's expanded time text and otherwise formats its start time.
                    // Result example: "<time> - <label>".
                    nextEventString = next.getExpandedTime() != null ? next.getExpandedTime() : parseTime(new Date(next.getTime()));
                    nextEventString += " - " + next.getLabel();
                } else {
                    nextEventString = getString(R.string.noNewEvent);
                }
                // With no calendar selected, the event line is hidden even though the setting is
                // on.
                if (!calendarHelper.isAnyCalendarSelected()) {
                    mShowNextEvent = false;
                }
            }

            return true;
        }

        /**
         * On Lollipop and later, AlarmManager's next alarm clock is used when one is set.
         * Otherwise the system setting NEXT_ALARM_FORMATTED is used, which may be null or empty.
         */
        public String getNextAlarm() {
            String nextAlarmString;
            if (tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                AlarmManager.AlarmClockInfo nextAlarm = am.getNextAlarmClock();
                if (nextAlarm != null) {
                    Date nextAlarmDate = new Date(nextAlarm.getTriggerTime());
                    // alwaysShow is true, so the result is the abbreviated day, a space, then the
                    // time, e.g. "Mon " followed by parseTime's text.
                    nextAlarmString = parseDayOfWeek(nextAlarmDate, true) + parseTime(nextAlarmDate);
                } else {
                    nextAlarmString = Settings.System.getString(getContentResolver(),
                            Settings.System.NEXT_ALARM_FORMATTED);
                }
            } else {
                nextAlarmString = Settings.System.getString(getContentResolver(),
                        Settings.System.NEXT_ALARM_FORMATTED);
            }
            return nextAlarmString;
        }

        /**
         * Prefixes the abbreviated weekday when alwaysShow is set or the date is more than 24
         * hours ahead. Otherwise it returns "".
         */
        private String parseDayOfWeek(Date nextAlarmDate, boolean alwaysShow) {
            long nowDate = System.currentTimeMillis();
            if (alwaysShow || nextAlarmDate.getTime() - nowDate > TimeUnit.DAYS.toMillis(1)) {
                SimpleDateFormat fmt = new SimpleDateFormat("EEE", Locale.getDefault());
                return fmt.format(nextAlarmDate) + " ";
            }else{
                return "" ;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread. If the layout has no event view, nothing else is updated.
            if (result) {
                TextView nextevent = (TextView) findViewById(R.id.nextevent);
                if (nextevent == null) {
                    return;
                }
                if (!mShowNextEvent) {
                    nextevent.setVisibility(View.INVISIBLE);
                } else {
                    nextevent.setVisibility(View.VISIBLE);
                    nextevent.setText(nextEventString);
                }


                TextView alarm = (TextView) findViewById(R.id.alarm);

                // A null or empty alarm string hides the alarm line, as the setting does.
                if (!mShowAlarm || nextAlarmString == null || nextAlarmString.equals("")) {
                    alarm.setVisibility(View.INVISIBLE);
                } else {
                    alarm.setText(nextAlarmString);
                    alarm.setVisibility(View.VISIBLE);
                }

                // With both lines hidden, the notification list's top padding is removed so it
                // moves up into their space.
                if (!mShowAlarm && !mShowNextEvent) {
                    View not = findViewById(R.id.notificationList);
                    not.setPadding(not.getPaddingLeft(), tool.dpToPx(0), not.getPaddingRight(), not.getPaddingBottom());
                }
                // Devices without a flash lose the torch button entirely, so it takes no space.
                if (!Torch.hasFlash(BottomSlider.this)) {
                    findViewById(R.id.torch).setVisibility(View.GONE);
                }
            } else {
                Log.w(TAG, "failed or not required");
            }
            Log.d(TAG, "Elapsed time: " + (System.currentTimeMillis() - startMs) + "ms");
        }
    }
}
