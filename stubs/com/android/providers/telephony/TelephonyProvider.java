/*
 * Stand-in for Android's SMS/MMS store (the system's telephony provider), which Robolectric
 * lacks. A plain SQLite-backed ContentProvider for the authorities "sms" and "mms-sms" with just
 * what SmsStore and Telephony.Threads use: insert into sms/inbox and sms/outbox, query, update
 * and delete on sms, sms/inbox and sms/<id>, and mms-sms/threadID?recipient=ADDRESS. The test
 * host registers it, as the system would; the app's manifest does not.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class TelephonyProvider extends ContentProvider {

    private SQLiteOpenHelper db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), "telephony.db", null, 1) {
            @Override public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " thread_id INTEGER, address TEXT, body TEXT, date INTEGER,"
                    + " date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                    + " status INTEGER DEFAULT -1, type INTEGER, error_code INTEGER DEFAULT 0,"
                    + " sub_id INTEGER DEFAULT -1)");
                d.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " recipient TEXT UNIQUE)");
            }
            @Override public void onUpgrade(SQLiteDatabase d, int from, int to) {}
        };
        return true;
    }

    /** The box type that a path names (1 inbox, 4 outbox), 0 for all of sms. */
    private static int box(Uri uri) {
        String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        // Only inbox and outbox are told apart here. Paths such as sms/sent or sms/draft, which
        // the system's provider filters by box, give 0 in this stub and so match every sms row.
        return "inbox".equals(first) ? 1 : "outbox".equals(first) ? 4 : 0;
    }

    /** The row id in sms/<id>, or -1. */
    private static long rowId(Uri uri) {
        try { return ContentUris.parseId(uri); } catch (RuntimeException e) { return -1; }
    }

    /** Adds the path's own condition (box or id) to the caller's selection. */
    private static String where(Uri uri, String selection, StringBuilder arg) {
        String own = null;
        long id = rowId(uri);
        if (id >= 0) { own = "_id=?"; arg.append(id); }
        else if (box(uri) != 0) { own = "type=?"; arg.append(box(uri)); }
        if (own == null) return selection;
        return selection == null ? own : "(" + selection + ") AND " + own;
    }

    private static String[] args(String[] given, StringBuilder own) {
        if (own.length() == 0) return given;
        int n = given == null ? 0 : given.length;
        String[] out = new String[n + 1];
        if (n > 0) System.arraycopy(given, 0, out, 0, n);
        out[n] = own.toString();
        return out;
    }

    private long threadId(SQLiteDatabase d, String recipient) {
        try (Cursor c = d.rawQuery("SELECT _id FROM threads WHERE recipient=?", new String[]{recipient})) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues cv = new ContentValues();
        cv.put("recipient", recipient);
        return d.insert("threads", null, cv);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase d = db.getWritableDatabase();
        if ("mms-sms".equals(uri.getAuthority())) {
            String recipient = uri.getQueryParameter("recipient");
            if (recipient == null) return null;
            long id = threadId(d, recipient);
            return d.rawQuery("SELECT ? AS _id", new String[]{String.valueOf(id)});
        }
        StringBuilder own = new StringBuilder();
        String sel = where(uri, selection, own);
        return d.query("sms", projection, sel, args(selectionArgs, own), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase d = db.getWritableDatabase();
        ContentValues cv = new ContentValues(values);
        if (box(uri) != 0) cv.put("type", box(uri));
        String address = cv.getAsString("address");
        if (!cv.containsKey("thread_id") && address != null) cv.put("thread_id", threadId(d, address));
        // The row is stored as given: a missing date stays null in this stub, whereas the system's
        // SMS provider fills it with the current time.
        long id = d.insert("sms", null, cv);
        return id < 0 ? null : ContentUris.withAppendedId(Uri.parse("content://sms"), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        StringBuilder own = new StringBuilder();
        String sel = where(uri, selection, own);
        return db.getWritableDatabase().update("sms", values, sel, args(selectionArgs, own));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        StringBuilder own = new StringBuilder();
        String sel = where(uri, selection, own);
        return db.getWritableDatabase().delete("sms", sel, args(selectionArgs, own));
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gets a null MIME type in this stub, whereas the system's provider names a
        // directory or item type for sms uris.
        return null;
    }

    /** Registers the store under its authorities, as the system does. */
    public static void register() {
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = "sms;mms-sms";
        org.robolectric.Robolectric.buildContentProvider(TelephonyProvider.class).create(info);
    }
}
