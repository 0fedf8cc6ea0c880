package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener: the events an interstitial reports.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
