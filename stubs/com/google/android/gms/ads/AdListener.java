// Stand-in for Google Mobile Ads' AdListener (the ad service is not rebuilt), with the callbacks the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** The ad was closed. The stand-in shows no full ad, so it never raises this. */
    public void onAdClosed() {
    }

    /** The ad was loaded: raised by AdView after loadAd. */
    public void onAdLoaded() {
    }

    /** The ad was opened. The stand-in shows no full ad, so it never raises this. */
    public void onAdOpened() {
    }

    /** The ad was clicked: raised by AdView when its banner is clicked. */
    public void onAdClicked() {
    }
}
