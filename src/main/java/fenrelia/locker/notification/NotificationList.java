package fenrelia.locker.notification;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

/**
 * The card's list of notifications.
 */
public class NotificationList extends ListView {
    /**
     * When set, notifications wake the screen; a touch on the lockscreen clears the pending ones.
     */
    public static boolean wakeUpEnabled = false;
    /**
     * Keys of the notifications that woke the screen and wait for a touch.
     */
    public final Set<String> mWakeUpHelper = new HashSet<>();

    public NotificationList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
