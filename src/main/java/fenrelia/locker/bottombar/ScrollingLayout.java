/*
 * Implements a LinearLayout that animates its own vertical scroll offset, not its position, with a
 * Scroller driven from onDraw. slideUp and slideDown stop any running animation and start a new
 * one. Each redraw then advances the offset until the Scroller ends, and the finished direction is
 * reported back to the BottomSlider. The layout's context must be a BottomSlider, because it is
 * cast to read maxSlide and to deliver those callbacks.
 */
package fenrelia.locker.bottombar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import fenrelia.library.tool;

public class ScrollingLayout extends LinearLayout {

    /**
     * A decelerating interpolator makes slides start fast and ease into their stop.
     */
    Scroller scroller = new Scroller(getContext(), new DecelerateInterpolator(2));
    /**
     * Direction of the slide in progress, or 0 when none is pending a finish callback.
     */
    int action = 0;
    static final int SLIDE_UP = 1;
    static final int SLIDE_DOWN = 2;
    private static final float DELTA = tool.dpToPx(16);

    public ScrollingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrollingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ScrollingLayout(Context context) {
        super(context);
        init();
    }

    void init() {
        // LinearLayout skips drawing by default, so onDraw, which drives the animation, would not
        // run without this.
        setWillNotDraw(false);
    }

    public boolean isAllDown() {
        return getScrollY() == 0;
    }

    public void slideUp() {
        slideUp(500);
    }

    public void slideDown() {
        slideDown(500);
    }

    public void slideUp(int duration) {
        duration = Math.abs(duration);

        // Stops any slide in progress so the new one starts from the current offset.
        scroller.forceFinished(true);
        int animateFrom = getScrollY();
        // The top stop is height minus maxSlide. Example: height 1600 and maxSlide 0 scroll to
        // 1600.
        int animateTo = getHeight() - ((BottomSlider)getContext()).maxSlide;
        action = SLIDE_UP;
        // Any duration is capped at 500 ms, so long fling estimates still finish quickly.
        scroller.startScroll(0, animateFrom, 0, animateTo - animateFrom, Math.min(500, duration));
        invalidate();
    }

    public void slideDown(int duration) {
        duration = Math.abs(duration);
        scroller.forceFinished(true);
        int animateFrom = getScrollY();
        int animateTo = 0;
        action = SLIDE_DOWN;
        scroller.startScroll(0, animateFrom, 0, animateTo - animateFrom, Math.min(500, duration));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While the Scroller runs, each frame scrolls to its current value. scrollTo redraws when
        // the value changes, and an unchanged value needs an explicit invalidate to keep frames
        // coming.
        if (scroller.computeScrollOffset()) {
            int oldY = getScrollY();
            int newY = scroller.getCurrY();
            scrollTo(0, newY);
            if (oldY == newY)
                invalidate();
        } else if (action != 0) {
            // Reset first, so the callback runs once per slide and not on every later redraw.
            boolean up = action == SLIDE_UP;
            action = 0;
            if (up)
                ((BottomSlider) getContext()).onSlideUpFinished();
            else
                ((BottomSlider) getContext()).onSlideDownFinished();
        }
    }

    /**
     * An int overload that scrolls the content to y, unlike View.setY(float), which moves the
     * view.
     */
    public void setY(int y) {
        scrollTo(0, y);
    }
}
