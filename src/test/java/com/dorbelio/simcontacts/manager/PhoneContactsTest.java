/*
 * Robolectric tests of the phone contacts tab (tab 1). Each test seeds device contacts through
 * host.addPhoneContact before starting MainActivity, because phoneTab starts the activity only
 * after seeding. The tests cover sorting and dropping repeated numbers, search highlighting, row
 * actions, multi-select saving to the SIM, and reloading on a local broadcast. Row, search,
 * selection and SIM-reading helpers, and the COLOUR constant, come from SimContactsTest, so both
 * tabs are checked with the same tools. Every test runs with a 1000dp screen-height qualifier.
 */
package com.dorbelio.simcontacts.manager;

import static com.dorbelio.simcontacts.manager.SimContactsTest.COLOUR;
import static com.dorbelio.simcontacts.manager.SimContactsTest.assertCopiesNumber;
import static com.dorbelio.simcontacts.manager.SimContactsTest.assertSearch;
import static com.dorbelio.simcontacts.manager.SimContactsTest.assertStarted;
import static com.dorbelio.simcontacts.manager.SimContactsTest.expand;
import static com.dorbelio.simcontacts.manager.SimContactsTest.held;
import static com.dorbelio.simcontacts.manager.SimContactsTest.menu;
import static com.dorbelio.simcontacts.manager.SimContactsTest.row;
import static com.dorbelio.simcontacts.manager.SimContactsTest.runDrawn;
import static com.dorbelio.simcontacts.manager.SimContactsTest.search;
import static com.dorbelio.simcontacts.manager.SimContactsTest.select;
import static com.dorbelio.simcontacts.manager.SimContactsTest.shown;
import static com.dorbelio.simcontacts.manager.SimContactsTest.sim;
import static com.dorbelio.simcontacts.manager.SimContactsTest.tap;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PhoneContactsTest {
    /**
     * Supplies a throwaway file for the contact photo; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    AppHost host = new AppHost().grant(AppHost.PERMISSIONS);

    @After
    public void close() {
        host.close();
    }

    /**
     * rows are read as triples of name, number and photo URI string ("" for none); a length that
     * is not a multiple of three throws ArrayIndexOutOfBoundsException. Contacts are added before
     * start so the first load sees them.
     */
    Fragment phoneTab(String... rows) {
        for (int i = 0; i < rows.length; i += 3) {
            host.addPhoneContact(rows[i], rows[i + 1], rows[i + 2]);
        }
        return host.tab(host.start().get(), 1);
    }

    /** Sorted by name ignoring case, each number once, hint counts. */
    @Test
    public void loadsSortedNumbersOnce() {
        // zed repeats alice's number 3, so only three rows remain, ordered alice, bob, Carl
        // regardless of case; the search hint counts those three rows, not the four contacts
        // added.
        Fragment tab = phoneTab("bob", "2", "", "Carl", "1", "", "alice", "3", "", "zed", "3", "");
        assertEquals(asList("alice 3", "bob 2", "Carl 1"), shown(tab));
        assertEquals("Search from 3 contacts", search(tab).getHint().toString());
        // textView1 is the empty-list text and must be hidden once rows exist.
        assertEquals(View.GONE, tab.getView().findViewById(R.id.textView1).getVisibility());
    }

    /** Search by name or number, match bold and coloured. */
    @Test
    public void searchHighlightsMatch() {
        // The app colour is set to COLOUR so assertSearch can compare the highlight colour;
        // apply() updates the in-memory preferences at once.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putInt("pref_selected_app_color", COLOUR).apply();
        Fragment tab = phoneTab("Alice", "555", "", "Bob", "123", "");
        // "LI" must match Alice in the name view despite case, and "23" must match Bob in the
        // number view.
        assertSearch(host, tab, "LI", "Alice 555", R.id.textViewName, 1);
        assertSearch(host, tab, "23", "Bob 123", R.id.textViewNumber, 1);
    }

    /** Avatar photo else letter, info, call, SMS, copy to SIM (SIM tab reloads), copy number. */
    @Test
    public void rowActions() throws Exception {
        // A 4x4 PNG is written to the temp file and passed as a file URI, so Ann's avatar loads as
        // a bitmap while Bob, with no photo, gets a letter drawable.
        File photo = folder.newFile("ann.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", photo);
        Fragment tab = phoneTab("Ann", "555", Uri.fromFile(photo).toString(), "Bob", "666", "");
        MainActivity activity = (MainActivity) tab.getActivity();
        assertTrue(((ImageView) row(tab, 0).findViewById(R.id.imageViewIcon)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) row(tab, 1).findViewById(R.id.imageViewIcon)).getDrawable() instanceof com.amulyakhare.textdrawable.TextDrawable);
        row(tab, 0).findViewById(R.id.imageViewInfo).performClick();
        // Takes the contact id, the first space-separated field, from the first stored phone row,
        // which the info button's ACTION_VIEW URI must end with.
        String id = held(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contact_id", "data1").get(0).split(" ")[0];
        assertStarted(activity, Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI + "/" + id);

        // Expanding row 0 reveals the action panel whose buttons are clicked below.
        View actions = expand(host, tab, 0);
        actions.findViewById(R.id.layCall).performClick();
        assertStarted(activity, Intent.ACTION_CALL, "tel:555");
        actions.findViewById(R.id.layMessage).performClick();
        assertStarted(activity, Intent.ACTION_VIEW, "sms:555");
        assertCopiesNumber(actions, "555");
        // After settling, the copy must appear both in the SIM provider and in the reloaded SIM
        // tab.
        actions.findViewById(R.id.layCopyToDevice).performClick();
        host.settle();
        assertEquals("Successfully saved contact to SIM card", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Ann 555"), sim());
        assertEquals(asList("Ann 555"), shown(host.tab(activity, 0)));
    }

    /**
     * Select all, save selected to SIM (all, though the tab is left meanwhile;
     * SIM tab reloads); with a row open, a
     * long press and a tap pick their own rows; a tick outlasts a search; Save with nothing selected.
     */
    @Test
    public void savesSelectedToSim() {
        Fragment tab = phoneTab("Ann", "1", "", "Bob", "2", "", "Cat", "3", "");
        ActionMode mode = select(tab, 0);
        // check_all ticks every row, including the last, and toggles its own title to "Unselect
        // all".
        menu(host, mode, R.id.check_all);
        assertEquals("Unselect all", mode.getMenu().findItem(R.id.check_all).getTitle());
        assertTrue(((CheckBox) row(tab, 2).findViewById(R.id.checkBox1)).isChecked());
        // Save is invoked straight on the mode's menu, and the test switches to the SIM tab before
        // inspecting anything; all three rows must still be copied, with the progress dialog
        // reaching 3/3 and then closing.
        mode.getMenu().performIdentifierAction(R.id.action_save, 0);
        host.tab((MainActivity) tab.getActivity(), 0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Copying....3/3", shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());
        assertEquals("Successfully saved 3 contacts", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Ann 1", "Bob 2", "Cat 3"), sim());

        // With row 0 open, the long press at position 3 and the tap at position 1 pick Cat and
        // Bob. The search "a" then leaves Ann and Cat, tapping position 1 unticks Cat, and only
        // the hidden Bob stays ticked, so one more Bob 2 is saved.
        expand(host, tab, 0);
        mode = select(tab, 3);
        tap(host, tab, 1);
        assertEquals("2 items selected", mode.getSubtitle());
        search(tab).setText("a");
        tap(host, tab, 1);
        assertEquals("1 item selected", mode.getSubtitle());
        menu(host, mode, R.id.action_save);
        assertEquals(asList("Ann 1", "Bob 2", "Cat 3", "Bob 2"), sim());

        // "zz" matches nothing, so check_all selects nothing and Save only shows the prompt toast,
        // leaving the SIM unchanged.
        mode = select(tab, 0);
        search(tab).setText("zz");
        menu(host, mode, R.id.check_all);
        menu(host, mode, R.id.action_save);
        assertEquals("Please select contacts", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Ann 1", "Bob 2", "Cat 3", "Bob 2"), sim());
        // The SIM tab lists both Bob entries, ordered by name.
        assertEquals(asList("Ann 1", "Bob 2", "Bob 2", "Cat 3"), shown(host.tab((MainActivity) tab.getActivity(), 0)));
    }

    /** No contacts shows the empty text; the "refreshDeviceContacts" broadcast reloads, rows drawn meanwhile. */
    @Test
    public void reloadsOnBroadcast() {
        // With no contacts the empty text is shown and the hint counts 0.
        Fragment tab = phoneTab();
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.textView1).getVisibility());
        assertEquals("Search from 0 contacts", search(tab).getHint().toString());
        host.addPhoneContact("Ann", "1", "");
        // The local broadcast with action "refreshDeviceContacts" makes the tab reload; settle
        // lets the reload finish before the rows are read.
        LocalBroadcastManager.getInstance(AppHost.app()).sendBroadcast(new Intent("refreshDeviceContacts"));
        host.settle();
        assertEquals(asList("Ann 1"), shown(tab));
        assertEquals(View.GONE, tab.getView().findViewById(R.id.textView1).getVisibility());
        host.addPhoneContact("Bob", "2", "");
        LocalBroadcastManager.getInstance(AppHost.app()).sendBroadcast(new Intent("refreshDeviceContacts"));
        // The second reload goes through runDrawn, which, as the test's summary says, keeps rows
        // drawing while the reload runs.
        runDrawn(host, tab);
        assertEquals(asList("Ann 1", "Bob 2"), shown(tab));
    }
}
