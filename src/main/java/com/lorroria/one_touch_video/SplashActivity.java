/*
 * Shows a splash screen while an interstitial ad loads, shows the ad as soon as it arrives, and
 * opens MainActivity when the ad is closed or fails to load. MainActivity is started with new-task
 * and clear-task flags, so the splash screen leaves the back stack.
 */
package com.lorroria.one_touch_video;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class SplashActivity extends AppCompatActivity {

    /**
     * Created in initAdMob and read by the listener callbacks and loadAds.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initAdMob();
    }

    private void initAdMob() {
        // The SDK is initialized with the same string resource that is then set as the ad unit.
        MobileAds.initialize(this, getString(R.string.interstitial_ad_unit_id));
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                openMainActivity();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Shown as soon as it loads; onAdClosed then moves on.
                mInterstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // A failed load moves on without the ad, so the splash never waits on it.
                openMainActivity();
            }
        });
        loadAds();
    }

    private void openMainActivity() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        Intent mainIntent;
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            mainIntent = new Intent(this, MainActivity.class);
            // Clear-task removes the splash, so Back from MainActivity doesn't return to it.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
        } else {
            mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
        }
    }

    private void loadAds() {
        // A repeat call while an ad is loading or already loaded starts no second request.
        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }
}
