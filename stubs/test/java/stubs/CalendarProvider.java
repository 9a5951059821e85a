package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the device's calendar provider (authority com.android.calendar), tests only. It
 * keeps the calendars and events that a test inserts in a SQLite database and answers queries by
 * their selection, arguments and order. An instance is an event of its calendar (no recurrence),
 * kept to the begin and end that the instances/when URI gives.
 */
public class CalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, visible INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                + " dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0)");
        db.execSQL("CREATE VIEW instances AS SELECT events._id AS _id, title, dtstart AS begin, dtend AS end, allDay,"
                + " visible FROM events JOIN calendars ON calendar_id = calendars._id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("instances")) { // instances/when/<begin>/<end>
            selection = DatabaseUtils.concatenateWhere(selection, "end >= ? AND begin <= ?");
            args = DatabaseUtils.appendSelectionArgs(args, new String[]{path.get(2), path.get(3)});
        }
        return db.query(path.get(0), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(uri.getPathSegments().get(0), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(uri.getPathSegments().get(0), values, selection, args);
    }
}
