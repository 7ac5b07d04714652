/*
 * Sets up the main screen and applies the user's stored colors to it. onCreate reads the app color
 * into a field, paints the action bar and status bar, drops any restored fragments and shows a new
 * MainFragment. It then advances two stored counters: one decides when an interstitial ad is
 * loaded, the other when the rate dialog is shown. onResume compares the field with the stored
 * color and rebuilds the activity when they differ, so a color picked in the settings screen takes
 * effect on return.
 */
package com.dorbelio.simcontacts.manager;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dorbelio.simcontacts.manager.allcontacts.MainFragment;
import com.dorbelio.simcontacts.manager.utils.ContactUtils;

public class MainActivity extends AppCompatActivity {
    /**
     * Null until the first load request, which showInterstitialAd checks for; each load call
     * replaces it with a new object.
     */
    private InterstitialAd interstitialAd;


    /**
     * Builds a new ad object on every call and replaces the field. The ad reports its load later,
     * to the listener attached by then, which shows it.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.adsIDFullScreen));
        // Request for Ads
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                showInterstitialAd();
            }
        });
    }

    /**
     * Does nothing unless an ad object exists and has finished loading.
     */
    private void showInterstitialAd(){
            if (interstitialAd != null && interstitialAd.isLoaded()){
                interstitialAd.show();
            }

    }

    /**
     * Needs selectedAppColor to be set first, as onCreate does. The status bar uses the darker
     * stored shade, which the settings screen writes together with the main color, and falls back
     * to colorPrimaryDark. Setting the status bar color needs Lollipop or later, so older devices
     * keep the default.
     */
    private void applyThemeColors() {
                if (getSupportActionBar() != null){
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(selectedAppColor));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContactUtils.getInt(this , "pref_selected_app_color_dark" , ContextCompat.getColor(this , R.color.colorPrimaryDark)));
        }
    }

    /**
     * Counter trace with the default of 2: the first launch stores 3 and shows nothing. The next
     * launch finds 3, and if rate_app is still LATER it resets the counter to 0 and shows the
     * dialog. The counter then climbs 1, 2, 3 over three launches, and the dialog returns on the
     * fourth. After RATED or NEVER is stored, the counter stays at 3 and the dialog never shows
     * again.
     */
    private void checkRateApp() {
        String rateApp = ContactUtils.getString(this , "rate_app" , "LATER");
        int rateAppCount = ContactUtils.getInt(this , "rate_app_count" , 2);

        if (rateAppCount < 3){
            rateAppCount++;
            ContactUtils.putInt(this , "rate_app_count" , rateAppCount);
        } else {
            if (rateApp.equals("LATER")){
                ContactUtils.putInt(this , "rate_app_count" , 0);
                showRateAppDialog();
            }
        }
    }
    private void showRateAppDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_app);
        if (dialog.getWindow() != null ){
            // Widens the dialog to the full screen width, while its height follows the content.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT , WindowManager.LayoutParams.WRAP_CONTENT);
        }
        TextView textView1 = (TextView)dialog.findViewById(R.id.textView1);
        dialog.setTitle("Rate "+ getResources().getString(R.string.app_name));
        textView1.setText("Rate "+ getResources().getString(R.string.app_name));
        TextView textViewRate = (TextView)dialog.findViewById(R.id.TextView02);
        TextView textViewLater = (TextView)dialog.findViewById(R.id.textView2);
        TextView textViewNever = (TextView)dialog.findViewById(R.id.TextView03);

        textViewRate.setTextColor(selectedAppColor);
        textViewLater.setTextColor(selectedAppColor);
        textViewNever.setTextColor(selectedAppColor);
        textViewRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once this value is anything but LATER, checkRateApp stops showing the dialog.
                ContactUtils.putString(MainActivity.this , "rate_app" , "RATED");
                dialog.dismiss();
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id="
                                + getPackageName()));
                // Falls back to the web store page when no app can handle the market: scheme.
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
        textViewLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps rate_app at LATER, so the dialog comes back after the counter climbs to 3
                // again.
                ContactUtils.putInt(MainActivity.this , "rate_app_count" , 0);
                dialog.dismiss();
            }
        });
        textViewNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactUtils.putString(MainActivity.this , "rate_app" , "NEVER");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Holds the color in effect when the activity was created; onResume compares it with the
     * stored value to detect a change.
     */
    private int selectedAppColor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the layout and theme steps, because applyThemeColors and the rate dialog
        // both use it.
        selectedAppColor = ContactUtils.getInt(this , "pref_selected_app_color" , ContextCompat.getColor(this , R.color.colorPrimary));

        setContentView(R.layout.activity_main);


        applyThemeColors();


        if (getSupportActionBar() != null){
            // A zero elevation removes the shadow under the action bar.
            getSupportActionBar().setElevation(0);
        }

        // Removes fragments restored from saved state at once, before they build views and start
        // loading, so that only the fresh MainFragment below is shown.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.mainframe , new MainFragment());
        ft.commit();


        // Interstitial counter trace from 0: the first creation stores 1, the second stores 2, and
        // the third resets it to 0 and loads an ad. This repeats on every third creation,
        // including creations caused by recreate() in onResume.
        if (ContactUtils.getInt(this , "pref_main_activity_interstitial_ads" , 0) >= 2){
            ContactUtils.putInt(this , "pref_main_activity_interstitial_ads" , 0);
            loadInterstitialAd();
        } else {
            ContactUtils.putInt(this , "pref_main_activity_interstitial_ads" , (ContactUtils.getInt(this , "pref_main_activity_interstitial_ads" , 0) + 1));
        }

        checkRateApp();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()){
            case R.id.action_settings:
                startActivity(new Intent(this , Settings_Activity.class));
                return true;
            case R.id.action_add_new_sim_contact:
                // Passes an empty string as the second argument, unlike other callers that may
                // supply a value.
                ContactUtils.addContact(this , "");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        // A mismatch means the settings screen saved a new color. recreate() runs onCreate again,
        // which rereads the color and also advances the ad and rate counters.
        if (selectedAppColor != ContactUtils.getInt(this , "pref_selected_app_color" , ContextCompat.getColor(this , R.color.colorPrimary))){
            recreate();
        }
        super.onResume();
    }


}
