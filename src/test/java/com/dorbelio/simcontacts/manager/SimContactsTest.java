/*
 * Robolectric tests that drive the SIM contacts screen as a user would. Each test seeds SIM rows
 * through the host, starts MainActivity and takes its first tab, then checks the list, toasts,
 * dialogs, started intents and the rows the providers hold. The static helpers find views by id,
 * turn list rows and provider rows into plain "name number" strings so that assertions compare
 * simple lists, and answer permission requests. After each action host.settle() is called, and
 * runDrawn adds explicit layout passes around host.executor.runAll() for tests that draw rows
 * while background work is still pending.
 */
package com.dorbelio.simcontacts.manager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SimContactsTest {
    /**
     * This colour is stored as the app colour preference in searchHighlightsMatch, and
     * assertSearch expects it on the highlight span.
     */
    static final int COLOUR = 0xFF123456;
    /**
     * JUnit builds a new instance for each test, so each test gets its own host, which starts with
     * AppHost.PERMISSIONS granted.
     */
    AppHost host = new AppHost().grant(AppHost.PERMISSIONS);

    @After
    public void close() {
        // The host is released after every test, whether the test passed or failed.
        host.close();
    }

    /**
     * The arguments are name and number pairs, so simTab("Ann", "1", "Bob", "2") seeds two
     * contacts; an odd count throws at rows[i + 1]. The contacts are seeded before the activity
     * starts, so the first load already sees them.
     */
    Fragment simTab(String... rows) {
        for (int i = 0; i < rows.length; i += 2) {
            host.addSimContact(rows[i], rows[i + 1]);
        }
        return host.tab(host.start().get(), 0);
    }

    /** Sorted ignoring case, nameless rows skipped, same names kept apart, hint counts. */
    @Test
    public void loadsSortedNamedRows() {
        // Of the six pairs, the rows named "" and null are skipped, which leaves four. Sorting
        // ignores case, giving alice, bob, bob, Carl. The two bob rows both stay, in the order
        // they were inserted (2 before 5).
        Fragment tab = simTab("bob", "2", "Carl", "1", "", "3", null, "4", "bob", "5", "alice", "6");
        assertEquals(asList("alice 6", "bob 2", "bob 5", "Carl 1"), shown(tab));
        assertEquals("Search from 4 contacts", search(tab).getHint().toString());
        // textView1 is the empty-list text, and it is hidden as long as any row is shown.
        assertEquals(View.GONE, tab.getView().findViewById(R.id.textView1).getVisibility());
    }

    /** A denied READ_CONTACTS or WRITE_CONTACTS closes the app with its toast. */
    @Test
    public void deniedContactsPermissionClosesApp() {
        // Both permissions are denied, so starting the activity must raise a request instead of
        // reading contacts.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        MainActivity activity = host.start().get();
        assertFalse("closed before the answer", activity.isFinishing());
        // answer also checks that the request named READ_CONTACTS alone.
        answer(activity, Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_DENIED);
        assertEquals("SIM Contacts needs READ_CONTACTS permission to read SIM Contacts", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // In the second round READ_CONTACTS is granted, so the only request left is for
        // WRITE_CONTACTS.
        host.grant(Manifest.permission.READ_CONTACTS);
        activity = host.start().get();
        answer(activity, Manifest.permission.WRITE_CONTACTS, PackageManager.PERMISSION_DENIED);
        assertEquals("SIM Contacts needs WRITE_CONTACTS permission to edit or delete contacts", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** Search by name or number ignoring case, match bold and coloured, no match shows the empty text. */
    @Test
    public void searchHighlightsMatch() {
        // The colour is stored before the tab starts, so the highlight uses COLOUR.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putInt("pref_selected_app_color", COLOUR).apply();
        Fragment tab = simTab("Alice", "555", "Bob", "123");
        // "LI" matches "Alice" from index 1, ignoring case, so both spans cover 1 to 3. Likewise
        // "23" is found at index 1 of "123".
        assertSearch(host, tab, "LI", "Alice 555", R.id.textViewName, 1);
        assertSearch(host, tab, "23", "Bob 123", R.id.textViewNumber, 1);
        search(tab).setText("zz");
        host.settle();
        // "zz" matches neither a name nor a number, so no rows are shown.
        assertEquals(0, shown(tab).size());
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.textView1).getVisibility());
    }

    /** Call asks CALL_PHONE first, SMS, copy to device (phone tab reloads), copy number. */
    @Test
    public void rowActions() {
        // With CALL_PHONE denied, the call tap must first ask for the permission. The ACTION_CALL
        // intent is only expected after answer grants it.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        Fragment tab = simTab("Ann", "555");
        MainActivity activity = (MainActivity) tab.getActivity();
        View actions = expand(host, tab, 0);
        actions.findViewById(R.id.layCall).performClick();
        host.settle();
        answer(activity, Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
        assertStarted(activity, Intent.ACTION_CALL, "tel:555");
        actions.findViewById(R.id.layMessage).performClick();
        assertStarted(activity, Intent.ACTION_VIEW, "sms:555");
        // Copying to the device writes to the phone contacts; phone() reads that provider back,
        // and tab 1 must then list the copied row.
        actions.findViewById(R.id.layCopyToDevice).performClick();
        assertEquals("Contact copied to device", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Ann 555"), phone());
        assertCopiesNumber(actions, "555");
        assertEquals(asList("Ann 555"), shown(host.tab(activity, 1)));
    }

    /** The edit dialog is prefilled, refuses a blank name or number, Save changes SIM and row. */
    @Test
    public void editsContact() {
        Fragment tab = simTab("Ann", "555", "Bob", "7");
        row(tab, 0).findViewById(R.id.imageViewEdit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.editText1);
        EditText number = dialog.findViewById(R.id.EditText01);
        assertEquals("Ann", name.getText().toString());
        assertEquals("555", number.getText().toString());
        // A blank name is refused first. Then the number is blanked while the name is valid, and
        // the check on sim() proves that neither refusal wrote anything.
        name.setText("");
        dialog.findViewById(R.id.TextViewSave).performClick();
        assertEquals("Name can not be blank", ShadowToast.getTextOfLatestToast());
        name.setText("Amy");
        number.setText("");
        dialog.findViewById(R.id.TextViewSave).performClick();
        assertEquals("Number can not be blank", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Ann 555", "Bob 7"), sim());
        number.setText("9");
        dialog.findViewById(R.id.TextViewSave).performClick();
        host.settle();
        // The dialog stays open after a refusal and closes only after a successful save.
        assertFalse(dialog.isShowing());
        assertEquals(asList("Amy 9", "Bob 7"), sim());
        assertEquals(asList("Amy 9", "Bob 7"), shown(tab));
    }

    /** Delete one after confirmation. */
    @Test
    public void deletesOneContact() {
        Fragment tab = simTab("Ann", "1", "Bob", "2");
        row(tab, 1).findViewById(R.id.imageViewDelete).performClick();
        // The delete confirmation comes up as a support-library AlertDialog, so the latest dialog
        // is cast to that type to reach its buttons.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(asList("Ann 1"), sim());
        assertEquals(asList("Ann 1"), shown(tab));
    }

    /**
     * Select all / unselect all, copy selected to the device (all, though the tab is left
     * meanwhile), delete selected (rows drawn meanwhile); with a row open, a long press and a tap
     * pick their own rows.
     */
    @Test
    public void multiSelect() {
        Fragment tab = simTab("Ann", "1", "Bob", "2", "Cid", "3");
        // Checking a row starts the list's selection action mode, which the test then drives
        // through its menu.
        ActionMode mode = select(tab, 0);
        menu(host, mode, R.id.check_all);
        assertEquals("3 items selected", mode.getSubtitle());
        for (int i = 0; i < 3; i++) {
            assertTrue(((CheckBox) row(tab, i).findViewById(R.id.checkBox1)).isChecked());
        }
        // check_all works as a toggle. The second press clears the selection and hides the check
        // boxes again.
        menu(host, mode, R.id.check_all);
        assertEquals(View.GONE, row(tab, 0).findViewById(R.id.checkBox1).getVisibility());

        mode = select(tab, 0, 1);
        // The menu action is run without settling, and the phone tab is opened while the copy is
        // still pending. The toast must still count both rows, and the progress dialog must be
        // gone.
        mode.getMenu().performIdentifierAction(R.id.action_copy_to_device, 0);
        Fragment phoneTab = host.tab((MainActivity) tab.getActivity(), 1);
        assertEquals("2 contacts successfully copied to device", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(asList("Ann 1", "Bob 2"), shown(phoneTab));

        tab = host.tab((MainActivity) tab.getActivity(), 0);
        // With group 0 open, its action row takes flat position 1. Flat position 2 is therefore
        // Bob, so select(tab, 2) picks Bob, and tap() then adds Ann by her own group.
        expand(host, tab, 0);
        mode = select(tab, 2);
        tap(host, tab, 0);
        menu(host, mode, R.id.action_delete);
        assertEquals("Are you sure you want to delete 2 contacts?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Rows are laid out while the delete runs, and the progress message must still reach 2/2.
        runDrawn(host, tab);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Deleting....2/2", shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());
        assertEquals(asList("Cid 3"), sim());
        assertEquals(asList("Cid 3"), shown(tab));
    }

    /** An empty SIM shows the empty text; the "refreshSIMContacts" broadcast reloads, rows drawn meanwhile. */
    @Test
    public void reloadsOnBroadcast() {
        Fragment tab = simTab();
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.textView1).getVisibility());
        assertEquals("Search from 0 contacts", search(tab).getHint().toString());
        host.addSimContact("Ann", "1");
        // The local broadcast with action "refreshSIMContacts" makes the tab reload from the SIM.
        LocalBroadcastManager.getInstance(AppHost.app()).sendBroadcast(new Intent("refreshSIMContacts"));
        host.settle();
        assertEquals(asList("Ann 1"), shown(tab));
        assertEquals(View.GONE, tab.getView().findViewById(R.id.textView1).getVisibility());
        host.addSimContact("Bob", "2");
        LocalBroadcastManager.getInstance(AppHost.app()).sendBroadcast(new Intent("refreshSIMContacts"));
        // The second reload goes through runDrawn, so the list is laid out while the load is
        // pending.
        runDrawn(host, tab);
        assertEquals(asList("Ann 1", "Bob 2"), shown(tab));
    }

    /** Runs the queued work, laying the rows out as a frame does before and after the background part. */
    static void runDrawn(AppHost host, Fragment tab) {
        // Main-thread tasks are run first. The list is laid out, then the executor's background
        // tasks run, then the list is laid out again and the host settles.
        shadowOf(Looper.getMainLooper()).idle();
        // layoutChildren is protected in AbsListView, so it is called through reflection.
        ReflectionHelpers.callInstanceMethod(list(tab), "layoutChildren");
        host.executor.runAll();
        ReflectionHelpers.callInstanceMethod(list(tab), "layoutChildren");
        host.settle();
    }

    static EditText search(Fragment tab) {
        return tab.getView().findViewById(R.id.editText1);
    }

    static ExpandableListView list(Fragment tab) {
        return tab.getView().findViewById(R.id.listView1);
    }

    static View row(Fragment tab, int position) {
        // getChildAt counts only laid-out children, so a position here equals a flat list position
        // only while the list starts at its first row.
        return list(tab).getChildAt(position);
    }

    static List<String> shown(Fragment tab) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(tab).getChildCount(); i++) {
            TextView name = row(tab, i).findViewById(R.id.textViewName);
            // Action rows have no textViewName and are skipped, so only contact rows are listed.
            if (name != null) {
                rows.add(name.getText() + " " + ((TextView) row(tab, i).findViewById(R.id.textViewNumber)).getText());
            }
        }
        return rows;
    }

    /** Taps a group's row, wherever an open row has put it. */
    static void tap(AppHost host, Fragment tab, int group) {
        // An open group above shifts the later groups down by one. For example, with group 0 open,
        // group 2 sits at flat position 3.
        int flat = list(tab).getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        list(tab).performItemClick(row(tab, flat), flat, group);
        host.settle();
    }

    /** Opens a group as a tap does and returns its action row. */
    static View expand(AppHost host, Fragment tab, int group) {
        tap(host, tab, group);
        // The action row directly follows its group, at group + 1. This holds only while no group
        // above it is open.
        return row(tab, group + 1);
    }

    static ActionMode select(Fragment tab, int... positions) {
        for (int position : positions) {
            list(tab).setItemChecked(position, true);
        }
        // The action mode is read through reflection from AbsListView's mChoiceActionMode field;
        // it is null if checking the rows started no mode.
        return ReflectionHelpers.getField(list(tab), "mChoiceActionMode");
    }

    static void menu(AppHost host, ActionMode mode, int id) {
        // performIdentifierAction runs the menu item as a tap on it would.
        mode.getMenu().performIdentifierAction(id, 0);
        host.settle();
    }

    static void answer(MainActivity activity, String permission, int result) {
        // The permission request is recorded as an activity started for result. Taking it consumes
        // it, so the next call sees the next request.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{permission}, asked);
        // The result is passed straight to the activity with the request's own code, as the
        // platform would return it.
        activity.onRequestPermissionsResult(request.requestCode, asked, new int[]{result});
    }

    static void assertStarted(MainActivity activity, String action, String uri) {
        // Each call consumes one started intent, so two calls in a row check two launches in
        // order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(Uri.parse(uri), intent.getData());
    }

    static void assertSearch(AppHost host, Fragment tab, String text, String row, int id, int start) {
        search(tab).setText(text);
        host.settle();
        assertEquals(asList(row), shown(tab));
        Spanned shown = (Spanned) ((TextView) row(tab, 0).findViewById(id)).getText();
        // Only the first bold and first colour span are checked. Both must cover start to start +
        // text.length(), for example 1 to 3 for "LI".
        StyleSpan bold = shown.getSpans(0, shown.length(), StyleSpan.class)[0];
        ForegroundColorSpan colour = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(COLOUR, colour.getForegroundColor());
        for (Object span : new Object[]{bold, colour}) {
            assertEquals(start, shown.getSpanStart(span));
            assertEquals(start + text.length(), shown.getSpanEnd(span));
        }
    }

    static void assertCopiesNumber(View actions, String number) {
        actions.findViewById(R.id.layCopyNumber).performClick();
        ClipboardManager clipboard = AppHost.app().getSystemService(ClipboardManager.class);
        // The number is read back from the first item of the primary clip.
        assertEquals(number, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    static List<String> sim() {
        return held(AppHost.SIM, "name", "number");
    }

    static List<String> phone() {
        return held(Phone.CONTENT_URI, Phone.DISPLAY_NAME, Phone.NUMBER);
    }

    static List<String> held(Uri uri, String name, String number) {
        List<String> rows = new ArrayList<>();
        // Column 0 is the name and column 1 the number, because of the projection order. Rows come
        // back in the provider's order, and try-with-resources closes the cursor.
        try (Cursor cursor = AppHost.resolver().query(uri, new String[]{name, number}, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getString(1));
            }
        }
        return rows;
    }
}
