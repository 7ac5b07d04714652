/*
 * Static helpers that take a Context on each call and keep no state of their own. Settings go
 * through the default SharedPreferences. The SIM phonebook is reached as a content provider at one
 * URI, with rows matched by their tag and number columns. Copying to the phone inserts a raw
 * contact plus name and phone data rows in one batch. Refresh requests go out as local broadcasts
 * with fixed action strings. addContact ties these together: it checks the dialog input, writes to
 * the SIM, then broadcasts the SIM refresh.
 */
package com.dorbelio.simcontacts.manager.utils;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbelio.simcontacts.manager.R;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Static helpers shared by the screens: settings, the SIM phonebook, copies to the phone, photos
 * and the clipboard.
 */
public class ContactUtils {

    /**
     * Every SIM insert, update and delete in this class goes through this one URI, with tag
     * holding the name and number holding the number.
     */
    private static final Uri SIM_URI = Uri.parse("content://icc/adn");

    public static int getInt(Context ctx, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(key, defaultValue);
    }

    public static void putInt(Context ctx, String key, int value) {
        // apply updates the in-memory values at once, so a getInt right after sees the new value,
        // while the disk write finishes in the background.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(key, value).apply();
    }

    public static String getString(Context ctx, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, defaultValue);
    }

    public static void putString(Context ctx, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).apply();
    }

    /**
     * The get*Preference methods only delegate to getInt and getString, so both spellings read the
     * same stored keys.
     */
    public static int getIntPreference(Context ctx, String key, int defaultValue) {
        return getInt(ctx, key, defaultValue);
    }

    public static String getPreference(Context ctx, String key, String defaultValue) {
        return getString(ctx, key, defaultValue);
    }

    /**
     * This overload is chosen by the default's type. The stored value must have that type, or
     * SharedPreferences throws ClassCastException.
     */
    public static int getPreference(Context ctx, String key, int defaultValue) {
        return getInt(ctx, key, defaultValue);
    }

    /**
     * Nothing in the app turns ads off, so the banner always loads.
     */
    public static boolean shouldShowAds(Context ctx) {
        return true;
    }

    public static void saveContactToSim(Context ctx, String name, String number) {
        ContentValues values = new ContentValues();
        values.put("tag", name);
        values.put("number", number);
        // The URI returned by insert is discarded; addContact follows this with a broadcast so SIM
        // lists reload.
        ctx.getContentResolver().insert(SIM_URI, values);
    }

    /**
     * The SIM row is found by its old name and number; id is not used by the provider.
     */
    public static void updateContact(Context ctx, String id, String newName, String newNumber, String oldName, String oldNumber) {
        ContentValues values = new ContentValues();
        // tag and number pick the existing row, and newTag and newNumber carry its replacement;
        // the null selection leaves the matching to these values.
        values.put("tag", oldName);
        values.put("number", oldNumber);
        values.put("newTag", newName);
        values.put("newNumber", newNumber);
        ctx.getContentResolver().update(SIM_URI, values, null, null);
    }

    public static void deleteContact(Context ctx, String name, String number) {
        // The selection needs both name and number to match, so a row that shares only the name is
        // left alone.
        ctx.getContentResolver().delete(SIM_URI, "tag=? AND number=?", new String[]{name, number});
    }

    /**
     * Opens the new SIM contact dialog with the number prefilled. ctx must be an Activity.
     */
    public static void addContact(final Context ctx, String number) {
        // Uses the same key and fallback as MainFragment's tab strip, so the dialog matches the
        // app colour chosen in settings.
        int selectedAppColor = getInt(ctx, "pref_selected_app_color", ContextCompat.getColor(ctx, R.color.colorPrimary));

        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_new_contact);

        // getWindow can return null, so both window changes are guarded.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        TextView saveContact = (TextView) dialog.findViewById(R.id.TextViewSave);
        TextView cancel = (TextView) dialog.findViewById(R.id.TextViewCancel);
        final EditText inputName = (EditText) dialog.findViewById(R.id.editText1);
        final EditText inputNumber = (EditText) dialog.findViewById(R.id.EditText01);

        // mutate gives each background its own drawable state, so the tint does not spread to
        // other views sharing the same drawable.
        inputName.getBackground().mutate().setColorFilter(selectedAppColor, PorterDuff.Mode.SRC_ATOP);
        inputNumber.getBackground().mutate().setColorFilter(selectedAppColor, PorterDuff.Mode.SRC_ATOP);
        saveContact.setTextColor(selectedAppColor);
        cancel.setTextColor(selectedAppColor);

        inputNumber.setText(number);
        // Puts the cursor after the prefilled number; a null or empty number leaves it at position
        // 0.
        inputNumber.setSelection(inputNumber.getText().toString().length());

        saveContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = inputName.getText().toString();
                String number = inputNumber.getText().toString();

                // The name is checked first, so with both fields empty only the name toast shows.
                // The dialog stays open until both fields are non-empty, and whitespace-only input
                // passes the check.
                if (name.equals("")) {
                    Toast.makeText(ctx, ctx.getString(R.string.name_can_not_be_blank), Toast.LENGTH_LONG).show();
                } else if (number.equals("")) {
                    Toast.makeText(ctx, ctx.getString(R.string.number_can_not_be_blank), Toast.LENGTH_LONG).show();
                } else {
                    // The SIM write finishes before the broadcast, so a receiver that re-reads the
                    // SIM sees the new row. The dialog closes only after both steps.
                    saveContactToSim(ctx, name, number);
                    notifySimContactsChanged(ctx);
                    dialog.dismiss();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
    }

    public static void notifySimContactsChanged(Context ctx) {
        // Local broadcasts reach only receivers registered in this process for this exact action
        // string.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("refreshSIMContacts"));
    }

    public static void afterCopyToDevice(Context ctx) {
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("refreshDeviceContacts"));
    }

    /**
     * Adds a phone contact (raw contact, name, mobile number) in one batch and returns the message
     * to show.
     */
    public static String copyContactToDevice(Context ctx, String name, String number) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null account type and name create a local raw contact that is not tied to any sync
        // account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        // Back reference 0 fills RAW_CONTACT_ID with the id produced by operation 0, the raw
        // contact insert, so the name and phone rows join that same contact.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, number)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                .build());
        // Any exception from the batch becomes the returned message instead of propagating; for
        // example, a failure with message X returns "Failed to copy contact: X".
        try {
            ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            return "Contact copied to device";
        } catch (Exception e) {
            return "Failed to copy contact: " + e.getMessage();
        }
    }

    /**
     * The image at the content URI, or null when it can't be read.
     */
    public static Bitmap loadBitmapFromUri(Context ctx, String uri) {
        // try-with-resources closes the stream. An unreadable or unparsable URI throws inside the
        // try, and decodeStream returns null for data it can't decode, so each failure ends as
        // null.
        try (InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(uri))) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap loadBitmap(Context ctx, String uri) {
        return loadBitmapFromUri(ctx, uri);
    }

    public static void copyToClipboard(Context ctx, String text) {
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service, nothing is copied and no toast shows.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
            Toast.makeText(ctx, "Number copied to clipboard", Toast.LENGTH_SHORT).show();
        }
    }
}
