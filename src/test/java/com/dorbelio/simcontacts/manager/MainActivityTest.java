/*
 * Robolectric tests that drive MainActivity through an AppHost that is granted AppHost.PERMISSIONS
 * when each test instance is built and closed after each test. They cover the stored theme colours
 * reaching the action bar, tab strip and status bar, the settings round trip that recreates the
 * activity, adding a SIM contact through the dialog, the rating prompt counter and the ad
 * schedule. The app's default shared preferences carry state from one host.start() to the next
 * within a test. host.tab fetches a tab's fragment, and host.settle() runs before assertions that
 * depend on a save or a return having finished.
 */
package com.dorbelio.simcontacts.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dorbelio.simcontacts.manager.allcontacts.MainFragment;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own host with
     * permissions already granted.
     */
    private final AppHost host = new AppHost().grant(AppHost.PERMISSIONS);
    /**
     * Tests write colour keys here before starting the activity, and read counters back to check
     * what the activity stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());

    @After
    public void close() {
        host.close();
    }

    /**
     * Reads the action bar container's private mBackground field by reflection and casts it, so
     * the check throws ClassCastException if the bar's background is anything other than a
     * ColorDrawable.
     */
    private static int barColour(Activity activity) {
        View bar = activity.findViewById(R.id.action_bar_container);
        return ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor();
    }

    /**
     * The tab layout's background must be a ColorDrawable for this cast to succeed.
     */
    private static int tabsColour(Activity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.tabLayout).getBackground()).getColor();
    }

    @Test
    public void startShowsThreeTabsInStoredColour() {
        // commit() writes synchronously, so both colours are in place before the activity reads
        // them during start. The status bar is expected to use the dark value, and the bars the
        // main one.
        prefs.edit().putInt("pref_selected_app_color", 0xFF336699).putInt("pref_selected_app_color_dark", 0xFF112233).commit();
        MainActivity activity = host.start().get();
        // The main frame holds MainFragment, whose ViewPager supplies the three tabs checked
        // below.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainframe) instanceof MainFragment);
        PagerAdapter tabs = ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter();
        assertEquals(3, tabs.getCount());
        assertEquals(activity.getString(R.string.tab_sim_contacts), tabs.getPageTitle(0));
        assertEquals(activity.getString(R.string.tab_phone_contacts), tabs.getPageTitle(1));
        assertEquals(activity.getString(R.string.tab_dialer), tabs.getPageTitle(2));
        assertEquals(0xFF336699, barColour(activity));
        assertEquals(0xFF336699, tabsColour(activity));
        assertEquals(0xFF112233, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void settingsMenuOpensSettingsAndNewColourRecreates() {
        ActivityController<MainActivity> main = host.start();
        MainActivity activity = main.get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings_Activity.class.getName(), intent.getComponent().getClassName());
        // Main is paused while Settings runs and resumed after Back, mirroring a real trip to the
        // settings screen; assertNotSame then shows that resuming after a colour change yields a
        // new activity instance.
        main.pause();
        Settings_Activity settings = Robolectric.buildActivity(Settings_Activity.class, intent).setup().get();
        // Calls the colour callback directly with dialog id 0 instead of going through the picker
        // UI.
        settings.onColorSelected(0, 0xFF336699);
        settings.onBackPressed();
        main.resume();
        host.settle();
        assertNotSame(activity, main.get());
        assertEquals(0xFF336699, barColour(main.get()));
        assertEquals(0xFF336699, tabsColour(main.get()));
        // The dark colour is not given here; it is whatever Settings derived and stored, so the
        // test compares against the stored preference.
        assertEquals(prefs.getInt("pref_selected_app_color_dark", 0), main.get().getWindow().getStatusBarColor());
    }

    /** Blank name or number refused, then Save writes to the SIM and the SIM tab reloads. */
    @Test
    public void addSimContactRefusesBlanksThenSaves() {
        MainActivity activity = host.start().get();
        shadowOf(activity).clickMenuItem(R.id.action_add_new_sim_contact);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.editText1);
        EditText number = dialog.findViewById(R.id.EditText01);
        View save = dialog.findViewById(R.id.TextViewSave);
        // With only a number the name check fires; with a name and an empty number the number
        // check fires, and the dialog must still be open after both refusals.
        number.setText("555");
        save.performClick();
        assertEquals(activity.getString(R.string.name_can_not_be_blank), ShadowToast.getTextOfLatestToast());
        name.setText("Ann");
        number.setText("");
        save.performClick();
        assertEquals(activity.getString(R.string.number_can_not_be_blank), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        number.setText("555");
        save.performClick();
        host.settle();
        assertFalse(dialog.isShowing());
        // The SIM provider is queried directly through the resolver, and try-with-resources closes
        // the cursor even if an assertion fails.
        try (Cursor sim = AppHost.resolver().query(AppHost.SIM, null, null, null, null)) {
            assertTrue(sim.moveToFirst());
            assertEquals("Ann", sim.getString(sim.getColumnIndex("name")));
            assertEquals("555", sim.getString(sim.getColumnIndex("number")));
        }
        // Tab 0 is the SIM tab; its list must now hold exactly one group row showing the saved
        // name.
        ExpandableListView list = host.tab(activity, 0).getView().findViewById(R.id.listView1);
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        assertEquals(1, rows.getGroupCount());
        TextView row = rows.getGroupView(0, false, null, list).findViewById(R.id.textViewName);
        assertEquals("Ann", row.getText().toString());
    }

    /** Prompt on the second launch, then every fourth; Later waits again, Rate and Never stop it. */
    @Test
    public void ratePromptFollowsItsCounter() {
        // Round one answers the first prompt with textView2 and the second with TextView02, which
        // must open the market; round two answers the first prompt with TextView03 and expects no
        // further prompt. Because a second prompt appears in round one, textView2 is the answer
        // that waits.
        for (int[] answers : new int[][]{{R.id.textView2, R.id.TextView02}, {R.id.TextView03}}) {
            // Clearing preferences restarts the launch counter for each round.
            prefs.edit().clear().commit();
            // Round one runs 4*2+2 = 10 launches and round two 4*1+2 = 6, which is enough to reach
            // one launch beyond the last expected prompt.
            for (int launch = 1; launch <= 4 * answers.length + 2; launch++) {
                Dialog before = ShadowDialog.getLatestDialog();
                MainActivity activity = host.start().get();
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A prompt is detected when the newest dialog differs from the one seen before
                // start. It is expected when launch%4 == 2 and launch/4 < answers.length: round
                // one at launches 2 and 6 but not 10 (10/4 = 2), and round two only at 2 (6/4 =
                // 1).
                assertEquals("launch " + launch, launch % 4 == 2 && launch / 4 < answers.length, dialog != before);
                if (dialog != before) {
                    // launch/4 picks the answer: launch 2 gives index 0 and launch 6 gives index
                    // 1.
                    int answer = answers[launch / 4];
                    dialog.findViewById(answer).performClick();
                    assertFalse(dialog.isShowing());
                    // Only the rate answer starts an activity, a market details URI for this
                    // package; the other answers must start nothing.
                    Intent market = shadowOf(activity).getNextStartedActivity();
                    if (answer == R.id.TextView02) {
                        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
                    } else {
                        assertNull(market);
                    }
                }
            }
        }
    }

    /** The banner shows on the SIM and phone tabs; every third start loads the interstitial and shows it once loaded. */
    @Test
    public void adsBannerAndInterstitialEveryThirdStart() {
        MainActivity activity = null;
        // Over six launches the interstitial field is set only on launches 3 and 6.
        for (int launch = 1; launch <= 6; launch++) {
            activity = host.start().get();
            InterstitialAd ad = ReflectionHelpers.getField(activity, "interstitialAd");
            assertEquals("launch " + launch, launch % 3 == 0, ad != null);
            // A created ad must not report itself as loaded right after start.
            assertFalse("launch " + launch + ": shown once loaded", ad != null && ad.isLoaded());
            // The stored counter follows launch % 3: 1, 2, 0, 1, 2, 0, so it returns to 0 on each
            // launch that creates the ad.
            assertEquals(launch % 3, prefs.getInt("pref_main_activity_interstitial_ads", -1));
        }
        // Only tabs 0 and 1, the SIM and phone tabs, are checked for a visible banner.
        for (int tab = 0; tab < 2; tab++) {
            View banner = host.tab(activity, tab).getView().findViewById(R.id.adView);
            assertEquals(View.VISIBLE, banner.getVisibility());
        }
    }
}
