/*
 * Robolectric tests of Settings_Activity, which is built and set up afresh for each test after the
 * host has granted permissions. They check that a picked colour is stored with a darker variant
 * and applied to the screen, and that the dark theme, keypad tone and keypad vibration switches
 * flip and persist. A running DialerFragment must follow the keypad settings. Each link row must
 * start its intent, About must open and close, and Up must finish with an animation. Colours and
 * the dark theme are stored as ints, and the keypad settings as the strings "true" and "false".
 */
package com.dorbelio.simcontacts.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.dorbelio.simcontacts.manager.allcontacts.DialerFragment;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final AppHost host = new AppHost().grant(AppHost.PERMISSIONS);
    /**
     * Field initialisers run in order, so the host has already granted permissions when this
     * activity is built.
     */
    private final Settings_Activity activity = Robolectric.buildActivity(Settings_Activity.class).setup().get();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());

    @After
    public void close() {
        host.close();
    }

    /**
     * Clicks a view and returns the next activity it started, or null when it started none.
     */
    private Intent click(int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Registers a dummy "store" activity with a VIEW/DEFAULT filter for the given scheme so that
     * intents with that scheme resolve. With checkActivities(true), Robolectric makes
     * startActivity throw when no activity resolves.
     */
    private void handleViewScheme(String scheme) {
        ComponentName store = new ComponentName("store", "store." + scheme);
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(store, filter);
    }

    /** The picker opens; the colour is stored with its darker variant (RGB x 0.8, rounded). */
    @Test
    public void colourPickerStoresColourAndDarkerVariant() {
        activity.findViewById(R.id.LinearAppTheme).performClick();
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("color-picker-dialog");
        assertTrue(picker instanceof ColorPickerDialog);
        assertTrue(picker.getDialog().isShowing());
        // Each channel times 0.8, rounded: 51 gives 40.8 and then 41, 102 gives 81.6 and then 82,
        // and 205 gives exactly 164.
        int colour = Color.rgb(51, 102, 205);
        activity.onColorSelected(0, colour);
        assertEquals(colour, prefs.getInt("pref_selected_app_color", 0));
        assertEquals(Color.rgb(41, 82, 164), prefs.getInt("pref_selected_app_color_dark", 0));
        // The customise label takes the chosen colour, while the status bar takes the darker one.
        assertEquals(colour, ((TextView) activity.findViewById(R.id.textViewTagCustomize)).getCurrentTextColor());
        assertEquals(Color.rgb(41, 82, 164), activity.getWindow().getStatusBarColor());
    }

    /** Each switch flips and stores its setting; the dialer follows the keypad ones. */
    @Test
    public void switchesFlipStoreAndDriveTheDialer() {
        SwitchCompat dark = activity.findViewById(R.id.switchDarkTheme);
        SwitchCompat tone = activity.findViewById(R.id.switchKeypadTone);
        SwitchCompat vibration = activity.findViewById(R.id.switchKeypadVibration);
        // By default the dark theme is off and keypad tone and vibration are on.
        assertFalse(dark.isChecked());
        assertTrue(tone.isChecked() && vibration.isChecked());
        activity.findViewById(R.id.LinearDarkTheme).performClick();
        activity.findViewById(R.id.layKeypadTone).performClick();
        activity.findViewById(R.id.layKeypadVibration).performClick();
        assertTrue(dark.isChecked());
        assertEquals(1, prefs.getInt("pref_dark_theme", 0));
        assertFalse(tone.isChecked() || vibration.isChecked());
        assertEquals("false", prefs.getString("pref_keypad_tone", null));
        assertEquals("false", prefs.getString("pref_keypad_vibration", null));

        // The dialer is tab 2; pressing key lay01 with both keypad settings off must play no tone
        // and cause no vibration.
        MainActivity main = host.start().get();
        DialerFragment dialer = host.tab(main, 2);
        Vibrator vibrator = main.getSystemService(Vibrator.class);
        dialer.getView().findViewById(R.id.lay01).performClick();
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        // The same dialer instance reacts after the switches flip back, so it picks up the keypad
        // settings without being restarted.
        activity.findViewById(R.id.LinearDarkTheme).performClick();
        activity.findViewById(R.id.layKeypadTone).performClick();
        activity.findViewById(R.id.layKeypadVibration).performClick();
        assertFalse(dark.isChecked());
        assertEquals(0, prefs.getInt("pref_dark_theme", 1));
        assertTrue(tone.isChecked() && vibration.isChecked());
        assertEquals("true", prefs.getString("pref_keypad_tone", null));
        dialer.getView().findViewById(R.id.lay01).performClick();
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // With vibration back on, one key press vibrates for 75 ms.
        assertEquals(75, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void linksStartTheirIntentsAboutClosesAndUpAnimates() {
        String pkg = activity.getPackageName();
        assertEquals("market://details?id=" + pkg, click(R.id.LineareRate).getDataString());
        // Share and feedback start choosers, so the real intent is read from EXTRA_INTENT; the
        // shared text must end with this package's id query.
        Intent share = click(R.id.LineareShare).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + pkg));
        Intent mail = click(R.id.LineareFeedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The mail address is the support_us string, used as the mailto URI's scheme-specific
        // part.
        assertEquals(activity.getString(R.string.support_us), mail.getData().getSchemeSpecificPart());
        Intent privacy = click(R.id.LinearePrivacyPolicy);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https", privacy.getData().getScheme());

        String account = activity.getString(R.string.dev_pub_account);
        shadowOf(activity.getApplication()).checkActivities(true);
        // With only http handled, More apps opens the web developer page. Once market is handled
        // as well, the registrations add up and the market search URI is used instead.
        handleViewScheme("http");
        assertEquals("http://play.google.com/store/apps/developer?id=" + account,
                click(R.id.LineareMoreApps).getDataString());
        handleViewScheme("market");
        assertEquals("market://search?q=pub:" + account, click(R.id.LineareMoreApps).getDataString());

        activity.findViewById(R.id.LineareAbout).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // textView2 in the About dialog closes it.
        about.findViewById(R.id.textView2).performClick();
        assertFalse(about.isShowing());

        // A home item goes through onOptionsItemSelected as the Up button would, and must finish
        // with the right_out exit animation.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }
}
