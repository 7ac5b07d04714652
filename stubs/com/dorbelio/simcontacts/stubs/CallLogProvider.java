// Stand-in for the phone's call log provider (authority "call_log", CallLog.Calls.CONTENT_URI):
// real rows in an in-memory SQLite table with the CallLog.Calls columns the app reads.
package com.dorbelio.simcontacts.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class CallLogProvider extends SqliteProvider {

    public CallLogProvider() {
        super("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, date INTEGER,"
                + " number TEXT, name TEXT, duration INTEGER, subscription_id TEXT)");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db().query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db().insert("calls", null, values));
    }
}
