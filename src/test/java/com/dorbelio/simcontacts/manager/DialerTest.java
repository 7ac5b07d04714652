/*
 * Drives the dialer tab from end to end. Each test seeds the host, opens MainActivity on tab 2 and
 * acts through clicks, long clicks and list item clicks, settling the host after each so AsyncTask
 * loads and posted UI work finish before the assertions. The helpers read the typed number, list
 * rows bound fresh from the adapters, started intents, the clipboard and the latest dialog. The
 * search list ends in three action rows, and the call log is an ExpandableListView whose groups
 * open on an item click. The host built for each test instance is closed after that test.
 */
package com.dorbelio.simcontacts.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {
    /**
     * Key views in keypad order: 1 to 9, then 0, *, #. type finds a character's index in the
     * string 1234567890*#, so '0' gives index 9, which is lay10.
     */
    private static final int[] KEYS = {R.id.lay01, R.id.lay02, R.id.lay03, R.id.lay04, R.id.lay05, R.id.lay06,
            R.id.lay07, R.id.lay08, R.id.lay09, R.id.lay10, R.id.lay11, R.id.lay12};
    /**
     * Every permission is granted when the instance is built; a test that needs one missing denies
     * it before open.
     */
    private final AppHost host = new AppHost().grant(AppHost.PERMISSIONS);
    private MainActivity activity;
    private View root;

    @After
    public void close() {
        host.close();
    }

    private void open() {
        activity = host.start().get();
        // Tab 2 is the dialer, and every helper searches its view, root.
        root = host.<Fragment>tab(activity, 2).getView();
    }

    private void type(String keys) {
        for (char key : keys.toCharArray()) {
            // A character outside 1234567890*# gives index -1 and throws
            // ArrayIndexOutOfBoundsException.
            root.findViewById(KEYS["1234567890*#".indexOf(key)]).performClick();
        }
        // Settles only once, after the last key.
        host.settle();
    }

    private void tap(int id) {
        root.findViewById(id).performClick();
        host.settle();
    }

    private String typed() {
        // The typed number is in textViewNumber inside the keypad panel view1. The search rows
        // reuse that id, so the lookup is scoped to the panel.
        return text(root.findViewById(R.id.view1), R.id.textViewNumber);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String bold(View view, int id) {
        Spanned text = (Spanned) ((TextView) view.findViewById(id)).getText();
        // Takes only the first StyleSpan, and throws if the text has none.
        StyleSpan span = text.getSpans(0, text.length(), StyleSpan.class)[0];
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }

    private ListView contacts() {
        return root.findViewById(R.id.listView1);
    }

    private View row(int position) {
        // Binds a new row without a convertView, so it shows the adapter's current data rather
        // than what is drawn on screen.
        return contacts().getAdapter().getView(position, null, contacts());
    }

    private void clickRow(int position) {
        contacts().performItemClick(row(position), position, 0);
        host.settle();
    }

    /** Names listed for the typed text, without the three action rows. */
    private List<String> found() {
        List<String> names = new ArrayList<>();
        // Subtracting three leaves out the action rows that follow the matches; for example, one
        // match gives a count of 4 and one name.
        for (int i = 0; i < contacts().getCount() - 3; i++) {
            names.add(text(row(i), R.id.textViewName));
        }
        return names;
    }

    private ExpandableListView log() {
        return root.findViewById(R.id.expandableListView1);
    }

    private View group(int position) {
        return log().getExpandableListAdapter().getGroupView(position, false, null, log());
    }

    private View expand(int position) {
        // Uses the group's flat position so the click toggles that group the same way a touch
        // would.
        log().performItemClick(group(position), log().getFlatListPosition(
                ExpandableListView.getPackedPositionForGroup(position)), position);
        host.settle();
        assertTrue(log().isGroupExpanded(position));
        // Binds child 0 fresh, with isLastChild true; this row holds the call, message,
        // copy-to-device and copy-number actions.
        return log().getExpandableListAdapter().getChildView(position, 0, true, null, log());
    }

    private void keypadSettings(String value) {
        // Both settings get the same value, so tone and vibration are switched on or off together.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_keypad_tone", value)
                .putString("pref_keypad_vibration", value).commit();
    }

    private Intent started() {
        // Pops the next started intent, so each call uses up one; null means no activity was
        // started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String clip() {
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
    }

    /** The new-contact dialog holds the number; saves it to the SIM under name. */
    private void saveNewContact(String number, String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The prefill is checked before the name is typed. Afterwards the SIM must hold exactly
        // this one row, so any earlier SIM row fails the assertion.
        assertEquals(number, text(dialog.getWindow().getDecorView(), R.id.EditText01));
        ((TextView) dialog.findViewById(R.id.editText1)).setText(name);
        dialog.findViewById(R.id.TextViewSave).performClick();
        host.settle();
        assertEquals(Arrays.asList(name + " " + number), SimContactsTest.sim());
    }

    private static long at(int day, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        // clear resets every field, so seconds and milliseconds are zero; the time is taken in the
        // default time zone.
        time.clear();
        time.set(2024, Calendar.JUNE, day, hour, minute);
        return time.getTimeInMillis();
    }

    private int visibility(int id) {
        return root.findViewById(id).getVisibility();
    }

    /** Keys, long-press 0 and backspace; tone and vibration follow the settings. */
    @Test
    public void keypad() {
        open();
        // With both settings false, keys type without any vibration or tone.
        keypadSettings("false");
        type("1234567890*#");
        assertEquals("1234567890*#", typed());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        // Long-pressing the 0 key appends a plus sign.
        root.findViewById(R.id.lay10).performLongClick();
        assertEquals("1234567890*#+", typed());
        tap(R.id.imageViewBackSpace);
        assertEquals("1234567890*#", typed());
        // The switch to true takes effect on the very next key, with no reopening in between.
        keypadSettings("true");
        type("5");
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(75, shadowOf(vibrator).getMilliseconds());
        assertEquals(ToneGenerator.TONE_DTMF_5, ShadowToneGenerator.getPlayedTones().get(0).type());
        root.findViewById(R.id.imageViewBackSpace).performLongClick();
        assertEquals("", typed());
    }

    /** Search by digits and T9 letters, highlighted; the three action rows; a new contact reaches the SIM tab. */
    @Test
    public void searchAsYouType() {
        host.addPhoneContact("Abe", "5550001", "");
        host.addPhoneContact("Dan", "5550009", "");
        open();
        // Digits match as a substring of the number, and the bold span covers exactly the matched
        // digits.
        type("0009");
        assertEquals(Arrays.asList("Dan"), found());
        assertEquals("0009", bold(row(0), R.id.textViewNumber));
        root.findViewById(R.id.imageViewBackSpace).performLongClick();
        // These digits also match as letters: 2 covers abc and 3 covers def, so the first contact
        // matches on its second and third letters, and those two letters are bolded.
        type("23");
        assertEquals(Arrays.asList("Abe"), found());
        assertEquals("be", bold(row(0), R.id.textViewName));
        // Row 1 is the first action row after the single match; rows 2 and 3 start the system
        // insert screen and an SMS.
        assertEquals("Create new contact", text(row(1), R.id.textViewName));
        clickRow(1);
        saveNewContact("23", "Cy");
        clickRow(2);
        Intent add = started();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
        assertEquals("23", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        clickRow(3);
        assertEquals("sms:23", started().getDataString());
        // The SIM tab, created now, lists only the contact saved through the dialog.
        assertEquals(Arrays.asList("Cy 23"), SimContactsTest.shown(host.tab(activity, 0)));
    }

    /** Calls the typed number, * and # included, after asking CALL_PHONE; nothing typed does nothing. */
    @Test
    public void callTypedNumber() {
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        open();
        tap(R.id.fabCall);
        assertNull(started());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        type("*#06#");
        tap(R.id.fabCall);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The support library packs a fragment index into the upper 16 bits of a request code, so
        // masking with 0xffff leaves the dialer's own code, 4.
        assertEquals(4, request.requestCode & 0xffff);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        host.grant(Manifest.permission.CALL_PHONE);
        // The result callback is called by hand; the dialer then places the pending call without a
        // second tap.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // getSchemeSpecificPart decodes the URI, so an encoded * or # compares equal to the typed
        // characters.
        assertEquals("*#06#", call.getData().getSchemeSpecificPart());
        // With the permission now held, the next tap calls straight away.
        tap(R.id.fabCall);
        assertEquals("*#06#", started().getData().getSchemeSpecificPart());
    }

    /** The keypad hides on scroll and comes back; a tapped contact puts its number in. */
    @Test
    public void keypadHidesOnScroll() {
        host.addPhoneContact("Abe", "5550001", "");
        open();
        type("555");
        // The scroll listener is taken from the shadow and called by hand, because no real touch
        // scrolling happens.
        AbsListView.OnScrollListener scroll = shadowOf(contacts()).getOnScrollListener();
        scroll.onScrollStateChanged(contacts(), AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        host.settle();
        assertEquals(View.GONE, visibility(R.id.view1));
        assertEquals(View.VISIBLE, visibility(R.id.fabKeypadShow));
        tap(R.id.fabKeypadShow);
        assertEquals(View.VISIBLE, visibility(R.id.view1));
        scroll.onScrollStateChanged(contacts(), AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        // Row 0 is the only match for 555; tapping it copies that contact's number into the typed
        // field and leaves the keypad shown.
        clickRow(0);
        assertEquals("5550001", typed());
        assertEquals(View.VISIBLE, visibility(R.id.view1));
    }

    /** The call log rows and their actions. */
    @Test
    public void callLog() {
        host.addPhoneContact("Ann", "+91 98765 43210", "");
        host.addSubscription("8901", "SIM1");
        host.addSubscription("8902", "SIM2");
        // The calls are seeded out of time order; the assertions below expect the list newest
        // first.
        host.addCall("0123456", CallLog.Calls.OUTGOING_TYPE, at(3, 9, 0), "8902");
        host.addCall("0123456", CallLog.Calls.MISSED_TYPE, at(2, 15, 0), null);
        host.addCall("9876543210", CallLog.Calls.INCOMING_TYPE, at(3, 10, 0), "8901");
        open();
        assertEquals(3, log().getExpandableListAdapter().getGroupCount());
        View first = group(0);
        // The incoming number shows the saved contact's name because its last ten digits match the
        // stored number, which has a country code and spaces.
        assertEquals("Ann", text(first, R.id.textViewNameOrNumber));
        assertEquals("10:00 AM", text(first, R.id.textViewTime));
        assertEquals("03 June 2024", text(first, R.id.textViewDate));
        // Group 0 shows the date header; group 1 falls on the same day and hides it, while group 2
        // starts a new day and shows it again.
        assertEquals(View.VISIBLE, first.findViewById(R.id.layDate).getVisibility());
        // The badge comes from the subscription whose ICC id matches the call's account id: the
        // first one added shows 1, the second shows 2.
        assertEquals("1", text(first, R.id.textViewSIMNumber));
        assertEquals(R.drawable.ic_incoming, icon(first));
        View second = group(1);
        assertEquals("Unsaved", text(second, R.id.textViewNumber));
        assertEquals(View.GONE, second.findViewById(R.id.layDate).getVisibility());
        assertEquals("2", text(second, R.id.textViewSIMNumber));
        assertEquals(R.drawable.ic_outgoing, icon(second));
        View third = group(2);
        assertEquals(View.VISIBLE, third.findViewById(R.id.layDate).getVisibility());
        // A null account id hides the whole SIM badge.
        assertEquals(View.GONE, third.findViewById(R.id.laySIM).getVisibility());
        assertEquals(R.drawable.ic_missed, icon(third));
        View actions = expand(0);
        actions.findViewById(R.id.layCall).performClick();
        assertEquals("tel:9876543210", started().getDataString());
        actions.findViewById(R.id.layMessage).performClick();
        assertEquals("sms:9876543210", started().getDataString());
        actions.findViewById(R.id.layCopyToDevice).performClick();
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // For a saved contact, copy-to-device opens that contact, here id 1, instead of copying
        // it.
        assertEquals("content://com.android.contacts/contacts/1", view.getDataString());
        actions.findViewById(R.id.layCopyNumber).performClick();
        assertEquals("9876543210", clip());
        // For an unsaved number it opens the new-contact dialog instead, and expanding group 1 has
        // collapsed group 0.
        expand(1).findViewById(R.id.layCopyToDevice).performClick();
        assertFalse(log().isGroupExpanded(0));
        saveNewContact("0123456", "Cy");
    }

    private static int icon(View row) {
        // getCreatedFromResId reports which drawable resource the icon was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.imageViewCallType)).getDrawable()).getCreatedFromResId();
    }

    /** Without READ_CALL_LOG the dialer asks for it (code 3); a denial shows its toast. */
    @Test
    public void callLogPermissionDenied() {
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.READ_CALL_LOG);
        open();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // After masking, the low 16 bits hold the dialer's own code for this request, 3.
        assertEquals(3, request.requestCode & 0xffff);
        assertArrayEquals(new String[]{Manifest.permission.READ_CALL_LOG}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("SIM Contacts needs READ_CALL_LOG permission to read Call Log",
                ShadowToast.getTextOfLatestToast());
    }

    /** An empty log shows no results; a digit shows the search over it, clearing brings the log back. */
    @Test
    public void searchAndCallLogSwap() {
        open();
        assertEquals(View.VISIBLE, visibility(R.id.textViewNoResults));
        assertEquals(View.VISIBLE, visibility(R.id.expandableListView1));
        type("5");
        assertEquals(View.VISIBLE, visibility(R.id.listView1));
        ViewGroup frame = (ViewGroup) contacts().getParent();
        // The search list comes after the no-results text in their shared parent, so it is drawn
        // on top, and its fully opaque background covers the text.
        assertTrue(frame.indexOfChild(contacts()) > frame.indexOfChild(root.findViewById(R.id.textViewNoResults)));
        assertEquals(255, contacts().getBackground().getAlpha());
        assertEquals(View.GONE, visibility(R.id.expandableListView1));
        tap(R.id.imageViewBackSpace);
        assertEquals(View.GONE, visibility(R.id.listView1));
        assertEquals(View.VISIBLE, visibility(R.id.expandableListView1));
    }

    /** Letter search by a key's letters (typed while loading, then again), over two keys, backspace, keys without letters; number search. */
    @Test
    public void letterAndNumberSearch() {
        host.addPhoneContact("Zoe", "4447777", "");
        host.addPhoneContact("Dan", "5550008", "");
        host.addPhoneContact("Abe", "5550001", "");
        activity = host.start().get();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
        // Only the main looper idles here, with no executor run, so any AsyncTask work the tab
        // queued is still pending when key 2 is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.lay02).performClick();
        // root is fetched only after host.tab has settled all pending work.
        root = host.<Fragment>tab(activity, 2).getView();
        type("2");
        // Matches come back sorted by name, not in the order the contacts were added.
        assertEquals(Arrays.asList("Abe", "Dan"), found());
        type("3");
        assertEquals(Arrays.asList("Abe"), found());
        tap(R.id.imageViewBackSpace);
        assertEquals(Arrays.asList("Abe", "Dan"), found());
        // Key 1 has no letters, so no name can match the sequence.
        type("1");
        assertEquals(Arrays.asList(), found());
        root.findViewById(R.id.imageViewBackSpace).performLongClick();
        // 9 covers wxyz; after the clear, only one name has such a letter.
        type("9");
        assertEquals(Arrays.asList("Zoe"), found());
        root.findViewById(R.id.imageViewBackSpace).performLongClick();
        // 000 matches both numbers that contain it as digits; adding 8 leaves one.
        type("000");
        assertEquals(Arrays.asList("Abe", "Dan"), found());
        type("8");
        assertEquals(Arrays.asList("Dan"), found());
    }

    /** Call types, one date header per day, the SIM badge by ICC id, names by the last ten digits. */
    @Test
    public void callLogRules() {
        host.addPhoneContact("Ann", "+91 98765 43210", "");
        host.addPhoneContact("Bo", "112", "");
        host.addSubscription("8901", "SIM1");
        host.addSubscription("8902", "SIM2");
        int[] types = {CallLog.Calls.INCOMING_TYPE, CallLog.Calls.OUTGOING_TYPE, CallLog.Calls.MISSED_TYPE,
                CallLog.Calls.REJECTED_TYPE, CallLog.Calls.VOICEMAIL_TYPE, CallLog.Calls.BLOCKED_TYPE,
                CallLog.Calls.ANSWERED_EXTERNALLY_TYPE, 99};
        // A leading 0 before ten digits still matches the contact saved with a country code, nine
        // digits do not, and the short number matches only without its leading 0.
        String[] numbers = {"09876543210", "876543210", "112", "0112", "9876543210", "1", "1", "1"};
        // 8901 and 8902 match the two subscriptions, 0008902 is expected to show badge 2 as well,
        // and 8903 and null match none.
        String[] accounts = {"8901", "0008902", "8903", null, "8902", null, null, null};
        for (int i = 0; i < types.length; i++) {
            // The calls are an hour apart going back from 00:30, so only the first is on the later
            // day; the second opens the earlier day's header and the rest share it.
            host.addCall(numbers[i], types[i], at(4, 0, 30) - i * 3600000L, accounts[i]);
        }
        open();
        String[] names = {"Ann", "876543210", "Bo", "0112", "Ann", "1", "1", "1"};
        // An empty badge means the SIM badge is expected to be hidden.
        String[] badges = {"1", "2", "", "", "2", "", "", ""};
        int[] headers = {View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE};
        // Only incoming, outgoing, missed and rejected have their own icons; every other type is
        // expected to use ic_arrow.
        int[] icons = {R.drawable.ic_incoming, R.drawable.ic_outgoing, R.drawable.ic_missed, R.drawable.ic_declined,
                R.drawable.ic_arrow, R.drawable.ic_arrow, R.drawable.ic_arrow, R.drawable.ic_arrow};
        // 0 marks the last row, which is expected to have no colour filter at all.
        int[] colors = {R.color.colorIncoming, R.color.colorOutgoing, R.color.colorMissed, R.color.colorDeclined,
                R.color.colorIncoming, R.color.colorMissed, R.color.colorIncoming, 0};
        for (int i = 0; i < types.length; i++) {
            View row = group(i);
            assertEquals(names[i], text(row, R.id.textViewNameOrNumber));
            assertEquals(badges[i].isEmpty() ? View.GONE : View.VISIBLE, row.findViewById(R.id.laySIM).getVisibility());
            if (!badges[i].isEmpty()) {
                assertEquals(badges[i], text(row, R.id.textViewSIMNumber));
            }
            assertEquals(headers[i], row.findViewById(R.id.layDate).getVisibility());
            assertEquals(icons[i], icon(row));
            assertEquals(colors[i] == 0 ? null : new PorterDuffColorFilter(ContextCompat.getColor(activity, colors[i]),
                    PorterDuff.Mode.SRC_ATOP), ((ImageView) row.findViewById(R.id.imageViewCallType)).getColorFilter());
        }
    }
}
