// Stand-in for the phone's contacts provider (authority "com.android.contacts"): raw contacts with
// their name and phone rows in in-memory SQLite, read back one row per phone number. The
// raw_contacts insert also takes "photo_thumb_uri" so a seed can give a photo.
package com.dorbelio.simcontacts.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends SqliteProvider {

    private static final String PHONES = "(SELECT p.contact_id AS contact_id, c.display_name AS display_name,"
            + " p.number AS data1, c.photo_thumb_uri AS photo_thumb_uri"
            + " FROM phones p JOIN contacts c ON c._id = p.contact_id)";

    public ContactsProvider() {
        super("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo_thumb_uri TEXT)",
                "CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, number TEXT)");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Every URI is answered here with the same phone-number view, whereas the real contacts
        // provider serves a different table for each content URI.
        builder.setTables(PHONES);
        return builder.query(db(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = db();
        if (uri.getPathSegments().get(0).equals("raw_contacts")) {
            ContentValues row = new ContentValues();
            row.put("display_name", "");
            String photo = values.getAsString("photo_thumb_uri");
            row.put("photo_thumb_uri", photo == null ? "" : photo);
            return ContentUris.withAppendedId(uri, db.insert("contacts", null, row));
        }
        Long contactId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
        String mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
        String data1 = values.getAsString(ContactsContract.Data.DATA1);
        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            ContentValues row = new ContentValues();
            row.put("display_name", data1);
            db.update("contacts", row, "_id=?", new String[]{String.valueOf(contactId)});
            return ContentUris.withAppendedId(uri, contactId);
        }
        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            ContentValues row = new ContentValues();
            row.put("contact_id", contactId);
            row.put("number", data1);
            return ContentUris.withAppendedId(uri, db.insert("phones", null, row));
        }
        // Data rows of any other mimetype are dropped here and return null, whereas the real
        // provider stores them.
        return null;
    }
}
