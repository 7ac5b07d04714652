/*
 * Runs a settings screen whose clickable rows all go to one onClick switch keyed by view id. Some
 * rows flip stored preferences, such as the dark theme int flag and the keypad tone and vibration
 * "true"/"false" strings, and keep their switches in step. Others open the color picker or launch
 * store, share, email, privacy or about screens. A picked color arrives in onColorSelected, which
 * stores it with a darker shade and calls refreshThemeColors to repaint labels, switches, action
 * bar and status bar. The same preference keys are read back by MainActivity.
 */
package com.dorbelio.simcontacts.manager;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.dorbelio.simcontacts.manager.utils.ContactUtils;

public class Settings_Activity extends AppCompatActivity implements View.OnClickListener , ColorPickerDialogListener {

    /**
     * Each switch shows its stored preference; onClick updates the preference and the switch
     * together.
     */
    private SwitchCompat darkThemeSwitch;
    private SwitchCompat keypadToneSwitch;
    private SwitchCompat keypadVibrationSwitch;
    /**
     * Set by refreshThemeColors. It is the picker's starting color and the text color of the about
     * dialog.
     */
    private int selectedAppColor;

    /**
     * Multiplies each RGB channel by factor, rounds it, caps it at 255, and keeps alpha as is.
     * Example with 0xFF3F51B5 and 0.8: 63 becomes 50, 81 becomes 65 (64.8 rounded), and 181
     * becomes 145 (144.8 rounded), which gives 0xFF324191. The cap only matters for factors above
     * 1.
     */
    private int darkenColor(int color, float factor) {
        int a = Color.alpha( color );
        int r = Math.round( Color.red( color ) * factor );
        int g = Math.round( Color.green( color ) * factor );
        int b = Math.round( Color.blue( color ) * factor );
        return Color.argb( a,
                Math.min( r,255 ),
                Math.min( g,255 ),
                Math.min( b,255 ) );
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // The slide-in here is paired with the slide-out in onBackPressed.
        overridePendingTransition(R.anim.right_in , R.anim.stable);

        if (getSupportActionBar() != null){

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.settings));
        LinearLayout LinearAppTheme     = (LinearLayout) findViewById(R.id.LinearAppTheme);
        LinearLayout LinearDarkTheme    = (LinearLayout) findViewById(R.id.LinearDarkTheme);
        LinearLayout LineareRate        = (LinearLayout) findViewById(R.id.LineareRate);
        LinearLayout LineareShare       = (LinearLayout) findViewById(R.id.LineareShare);
        LinearLayout LineareMoreApps    = (LinearLayout) findViewById(R.id.LineareMoreApps);
        LinearLayout LineareFeedback    = (LinearLayout) findViewById(R.id.LineareFeedback);
        LinearLayout LinearePrivacyPolicy =(LinearLayout) findViewById(R.id.LinearePrivacyPolicy);
        LinearLayout LineareAbout       = (LinearLayout) findViewById(R.id.LineareAbout);
        LinearLayout LayKeypadTone      = (LinearLayout) findViewById(R.id.layKeypadTone);
        LinearLayout LayKeypadVibration = (LinearLayout) findViewById(R.id.layKeypadVibration);

        LinearAppTheme.setOnClickListener(this);
        LinearDarkTheme.setOnClickListener(this);
        LineareRate.setOnClickListener(this);
        LineareShare.setOnClickListener(this);
        LineareMoreApps.setOnClickListener(this);
        LineareFeedback.setOnClickListener(this);
        LinearePrivacyPolicy.setOnClickListener(this);
        LineareAbout.setOnClickListener(this);
        LayKeypadTone.setOnClickListener(this);
        LayKeypadVibration.setOnClickListener(this);


        darkThemeSwitch = (SwitchCompat) findViewById(R.id.switchDarkTheme);
        // Only a stored 1 counts as on; any other value, including a missing key that defaults to
        // 0, leaves the switch off.
        if (ContactUtils.getInt(this , "pref_dark_theme" , 0) == 1){
            darkThemeSwitch.setChecked(true);
        } else {
            darkThemeSwitch.setChecked(false);
        }

        keypadToneSwitch = (SwitchCompat) findViewById(R.id.switchKeypadTone);
        keypadVibrationSwitch = (SwitchCompat) findViewById(R.id.switchKeypadVibration);

        // A missing key defaults to "true", so the switch is on. Any other stored value leaves the
        // switch in the state set by the layout.
        if (ContactUtils.getString(this , "pref_keypad_tone" , "true").equals("true")){
            keypadToneSwitch.setChecked(true);
        }

        if (ContactUtils.getString(this , "pref_keypad_vibration" , "true").equals("true")){
            keypadVibrationSwitch.setChecked(true);
        }


        // Must run after the switch fields are assigned, because it tints them.
        refreshThemeColors();



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that the exit slide replaces the default finishing transition.
        overridePendingTransition(R.anim.stable , R.anim.right_out);
    }

    /**
     * Rereads the color from storage instead of taking it as a parameter, so callers must store a
     * new color before calling.
     */
    private void refreshThemeColors() {
        selectedAppColor = ContactUtils.getInt(this , "pref_selected_app_color" , ContextCompat.getColor(this , R.color.colorPrimary));

        //TextViews tags
        TextView textViewTagCustomize = (TextView) findViewById(R.id.textViewTagCustomize);
        TextView textViewTagSupportUs = (TextView) findViewById(R.id.textViewTagSupportUs);
        TextView textViewTagOthers    = (TextView) findViewById(R.id.textViewTagOthers);

        textViewTagCustomize.setTextColor(selectedAppColor);
        textViewTagSupportUs.setTextColor(selectedAppColor);
        textViewTagOthers.setTextColor(selectedAppColor);

        // Switches

        tintSwitch(keypadToneSwitch);
        tintSwitch(keypadVibrationSwitch);


        if (getSupportActionBar() != null){
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(selectedAppColor));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContactUtils.getInt(this , "pref_selected_app_color_dark" , ContextCompat.getColor(this , R.color.colorPrimaryDark)));
        }
    }

    private void tintSwitch(final SwitchCompat switchCompat) {
        // Keeps the RGB bits of the app color and sets alpha to 0x1E (30 of 255, about 12%
        // opacity). For example, 0xFF3F51B5 gives 0x1E3F51B5 for the checked track.
        int trackColor = (selectedAppColor & 0x00FFFFFF) | 0x1E000000;
        // A ColorStateList uses the first state set that matches. Checked thumbs get the app
        // color, and the empty set matches every other state, so unchecked thumbs are white.
        DrawableCompat.setTintList(switchCompat.getThumbDrawable(), new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[0]
                },
                new int[]{
                        selectedAppColor,
                        Color.WHITE
                }
        ));
        // Unchecked tracks are black at alpha 0x4D, about 30% opacity.
        DrawableCompat.setTintList(switchCompat.getTrackDrawable(), new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[0]
                },
                new int[]{
                        trackColor,
                        Color.parseColor("#4D000000")
                }
        ));
    }

    /**
     * Left empty because a color only changes through onColorSelected.
     */
    @Override
    public void onDialogDismissed(int dialogId) {

    }

    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {
        ContactUtils.putInt(this , "pref_selected_app_color" , color);
        // The 0.8 shade is what both activities use for the status bar.
        ContactUtils.putInt(this , "pref_selected_app_color_dark" , darkenColor(color , 0.8f));
        // Repaints this screen at once. MainActivity catches up in its onResume.
        refreshThemeColors();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()){
            case R.id.LinearAppTheme:
                // The picker opens on the current color and reports the result to onColorSelected,
                // because this activity is the listener; dialogId is not used.
                ColorPickerDialog.newBuilder().setColor(selectedAppColor).show(this);
                break;
            case R.id.LinearDarkTheme:
                // The switch's current state decides the new value, and the stored flag is written
                // in the same step.
                if (darkThemeSwitch.isChecked()){
                    darkThemeSwitch.setChecked(false);
                    ContactUtils.putInt(this , "pref_dark_theme" , 0);
                } else  {
                    darkThemeSwitch.setChecked(true);
                    ContactUtils.putInt(this , "pref_dark_theme" , 1);
                }
                break;
            case R.id.LineareRate:
                intent= new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id="
                                        + getPackageName()));
                // Falls back to the web store page, as the more-apps row does.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe){
                    intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    startActivity(intent);
                }
                break;

            case R.id.LineareShare:
                final String text = "Hey, I am using "+ getString(R.string.app_name) + ". It easily manages SIM card contacts. Try it out at https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                // The chooser lets the user pick any app that accepts plain-text sends.
                startActivity(Intent.createChooser(sharingIntent, "Share Via"));
                break;

            case R.id.LineareMoreApps:
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://search?q=pub:"+getString(R.string.dev_pub_account)));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe){
                    intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("http://play.google.com/store/apps/developer?id="+ getString(R.string.dev_pub_account)));
                    startActivity(intent);
                }

                break;
            case R.id.LineareAbout:
                showAboutDialog();
                break;
            case R.id.LineareFeedback:
                sendFeedbackEmail();
                break;
            case R.id.LinearePrivacyPolicy:
                intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://privacy-policy.example/"));
            startActivity(intent);
            break;
            case R.id.layKeypadTone:
                // The stored string decides the toggle, not the switch. Since the default is
                // "true", the first tap on a fresh install turns it off.
                if (ContactUtils.getString(this , "pref_keypad_tone" , "true").equals("true")){
                    ContactUtils.putString(this , "pref_keypad_tone" , "false");
                    keypadToneSwitch.setChecked(false);
                } else {
                    ContactUtils.putString(this , "pref_keypad_tone" , "true");
                    keypadToneSwitch.setChecked(true);
                }
                break;

            case R.id.layKeypadVibration:

                // Follows the same rule as the tone row: the stored string decides, and the
                // default is "true".
                if (ContactUtils.getString(this , "pref_keypad_vibration" , "true").equals("true")){
                    ContactUtils.putString(this , "pref_keypad_vibration" , "false");
                    keypadVibrationSwitch.setChecked(false);
                } else {
                    ContactUtils.putString(this , "pref_keypad_vibration" , "true");
                    keypadVibrationSwitch.setChecked(true);
                }
                break;

        }
    }

    /**
     * Shows a simple info dialog whose only button dismisses it, colored like the rest of the
     * screen.
     */
    private void showAboutDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_about);
        TextView textViewOk = (TextView) dialog.findViewById(R.id.textView2);
        textViewOk.setTextColor(selectedAppColor);
        textViewOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void sendFeedbackEmail(){
        // ACTION_SENDTO with a mailto URI limits the choice to email apps. The address comes from
        // the support_us string resource, and the body starts empty.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto",getString(R.string.support_us), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Mail to SIM Contacts manager");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

}
