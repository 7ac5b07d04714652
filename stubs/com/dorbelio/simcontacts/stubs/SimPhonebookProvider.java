// Stand-in for the phone's SIM phonebook provider (authority "icc", content://icc/adn): real rows
// in an in-memory SQLite table _id, name, number, written with the provider's tag/number values.
package com.dorbelio.simcontacts.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class SimPhonebookProvider extends SqliteProvider {

    public SimPhonebookProvider() {
        super("CREATE TABLE adn (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT)");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db().query("adn", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues();
        row.put("name", values.getAsString("tag"));
        row.put("number", values.getAsString("number"));
        return ContentUris.withAppendedId(uri, db().insert("adn", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues();
        row.put("name", values.getAsString("newTag"));
        row.put("number", values.getAsString("newNumber"));
        return db().update("adn", row, "name=? AND number=?",
                new String[]{values.getAsString("tag"), values.getAsString("number")});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Here the selection text is ignored and selectionArgs are read as name and then number.
        // The platform's SIM provider instead parses the tag and number out of the selection text.
        return db().delete("adn", "name=? AND number=?", selectionArgs);
    }
}
