/*
 * Stand-in for Android's contacts store (authority com.android.contacts), which Robolectric
 * lacks. A plain SQLite-backed ContentProvider holding one row per phone number (contact id,
 * display name, number): it answers the phone-number query and sort order that the plug-in's
 * contacts job sends, and takes inserts of such rows. The test host registers it, as the system
 * would; the app's manifest does not.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactsProvider extends ContentProvider {

    private SQLiteOpenHelper db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), "contacts.db", null, 1) {
            @Override public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " contact_id INTEGER, display_name TEXT, data1 TEXT)");
            }
            @Override public void onUpgrade(SQLiteDatabase d, int from, int to) {}
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return db.getReadableDatabase().query("phones", projection, selection, selectionArgs,
            null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(Phone.CONTENT_URI,
            db.getWritableDatabase().insert("phones", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Registers the store under its authority, as the system does. */
    public static void register() {
        org.robolectric.Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }
}
