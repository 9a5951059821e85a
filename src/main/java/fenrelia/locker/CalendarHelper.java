package fenrelia.locker;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

/**
 * Reads the next event from the device's calendar provider.
 */
public class CalendarHelper {
    private static final String[] INSTANCE_PROJECTION = {
            CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.ALL_DAY};
    private final Context mContext;

    public CalendarHelper(Context context) {
        mContext = context;
    }

    /**
     * The earliest event instance of a visible calendar from now on (within a year), or null.
     */
    public EventInfo loadNextEvent() {
        long now = System.currentTimeMillis();
        // Instances.query keeps to visible calendars and sorts by begin.
        try (Cursor c = CalendarContract.Instances.query(mContext.getContentResolver(), INSTANCE_PROJECTION,
                now, now + DateUtils.YEAR_IN_MILLIS)) {
            if (c == null || !c.moveToFirst())
                return null;
            return new EventInfo(c.getString(0), c.getLong(1), c.getInt(2) != 0);
        }
    }

    public boolean isAnyCalendarSelected() {
        try (Cursor c = mContext.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, CalendarContract.Calendars.VISIBLE + " = ?",
                new String[]{"1"}, null)) {
            return c != null && c.getCount() > 0;
        }
    }

    public class EventInfo {
        private final String label;
        private final long time;
        private final boolean allDay;

        EventInfo(String label, long time, boolean allDay) {
            this.label = label;
            this.time = time;
            this.allDay = allDay;
        }

        /**
         * The date of an all-day event, whose start is no clock time; null for other events.
         */
        public String getExpandedTime() {
            return allDay ? DateUtils.formatDateTime(mContext, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_UTC) : null;
        }

        public long getTime() {
            return time;
        }

        public String getLabel() {
            return label;
        }
    }
}
