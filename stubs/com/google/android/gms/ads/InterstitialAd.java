// Stand-in for AdMob's InterstitialAd: no ad server here, so a load completes at once with no ad
// content, and show() only counts the showing (getShowCount) and reports the ad as closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

public final class InterstitialAd {

    private static final AtomicInteger SHOW_COUNT = new AtomicInteger();

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        // isLoaded turns true here, before onAdLoaded is posted; AdMob reports it only once an ad
        // has arrived.
        loaded = true;
        post(() -> {
            AdListener listener = adListener;
            if (listener != null) {
                listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        SHOW_COUNT.incrementAndGet();
        loaded = false;
        post(() -> {
            AdListener listener = adListener;
            if (listener != null) {
                listener.onAdClosed();
            }
        });
    }

    /** How many interstitials have been shown in this process, across all instances. */
    public static int getShowCount() {
        return SHOW_COUNT.get();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
