// Stand-in for the ad SDK's AdListener: the callback the app overrides, empty by default.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }
}
