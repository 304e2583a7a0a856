/*
 * Loads a banner ad as soon as it is built, then shows or hides the given AdView in response to
 * the ad callbacks. The view becomes visible once an ad loads or opens. It is set to GONE when the
 * ad closes or fails to load, so a failed request leaves no empty space in the layout.
 */
package com.welvirio.pdfscanner.util;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdBannerListener extends AdListener {

    private AdView adView;

    public AdBannerListener(Context context, AdView adView) {
        this.adView = adView;

        // The request registers a fixed set of test device ids and otherwise uses the builder
        // defaults.
        AdRequest request = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("3D81C12552B80067")
                .addTestDevice("3FE8F5A93EB1E4E3")
                .addTestDevice("3F0A3AF7841965E3")
                .addTestDevice("96700355CC08875E")
                .addTestDevice("29C63B4FDB8612FD")
                .addTestDevice("3C96C6EBB2F02D2B")
                .build();

        adView.loadAd(request);
    }

    @Override
    public void onAdClosed() {
        adView.setVisibility(View.GONE);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        adView.setVisibility(View.GONE);
    }

    @Override
    public void onAdLeftApplication() {

    }

    @Override
    public void onAdLoaded() {
        adView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdOpened() {
        adView.setVisibility(View.VISIBLE);
    }
}
