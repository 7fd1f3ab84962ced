/*
 * Builds AdMob banner views and runs a repeating interstitial schedule held in static state. For
 * interstitials, newInterstitial() stores a queue of delays and starts a Countdown. When the
 * Countdown fires, showInterstitial() loads an ad, marks it as in progress and shows it once
 * loaded. The ad's close or load-failure callback then feeds the remaining queue back into
 * newInterstitial() to start the next timer. The queue, the in-progress flag and the single timer
 * are shared by all callers, so a new call replaces any earlier schedule.
 */
package com.telnenor.api.admob;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.telnenor.api.ManraApi;
import com.telnenor.api.manra.Countdown;
import com.telnenor.api.manra.CountdownListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Admob {
    private static final String TAG = "Admob";
    /**
     * Pending delays in order; getSecond() removes each value except the last, which then repeats
     * for every later timer.
     */
    private static List<Integer> interstitialSeconds = new ArrayList<>();
    /**
     * Set from the start of an interstitial load until the ad closes, fails to load or leaves the
     * app; while set, a firing timer shows nothing.
     */
    private static boolean interstitialShow = false;
    /**
     * The one armed Countdown, or null when no timer is running.
     */
    private static Countdown interstitialTimer;

    public static void addBanner(LinearLayout linearLayout, Context context, String appId) {
        linearLayout.addView(newBanner(context, appId));
    }

    /**
     * Returns a SMART_BANNER AdView that starts GONE and becomes VISIBLE only in onAdLoaded, so a
     * pending or failed load takes no layout space; appId is used as the ad unit id.
     */
    public static View newBanner(Context context, String appId) {
        AdView adView = new AdView(context);
        adView.setVisibility(View.GONE);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(appId);
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "onAdLoaded: ");
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.d(TAG, "onAdFailedToLoad: " + i);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG, "onAdOpened: ");
            }

            @Override
            public void onAdLeftApplication() {
                Log.d(TAG, "onAdLeftApplication: ");
            }

            @Override
            public void onAdClosed() {
                Log.d(TAG, "onAdClosed: ");
            }
        });
        return adView;
    }

    /**
     * Cancels the armed timer and clears the in-progress flag; an ad already loading or on screen
     * still calls resumeInterstitial() from its close or failure callback, which starts a new
     * timer.
     */
    public static void stopInterstitial() {
        if (interstitialTimer != null) {
            interstitialTimer.cancel();
            interstitialTimer = null;
        }
        interstitialShow = false;
    }

    /**
     * Picks the next delay: 120 for an empty queue, the head kept when one value is left,
     * otherwise the head removed. For a queue of [30, 60, 90], successive schedules get 30, 60,
     * 90, 90.
     */
    private static Integer getSecond() {
        Log.d(TAG, "getSecond: ____________________size = " + interstitialSeconds.size() + " " + ManraApi.getGson().toJson(interstitialSeconds));
        int second;
        if (interstitialSeconds.size() == 0) {
            Log.d(TAG, "getSecond: 1. if");
            second = 2 * 60;
        } else if (interstitialSeconds.size() > 1) {
            Log.d(TAG, "getSecond: 2. if");
            second = interstitialSeconds.get(0);
            interstitialSeconds.remove(0);
        } else if (interstitialSeconds.size() == 1) {
            Log.d(TAG, "getSecond: 3. if");
            second = interstitialSeconds.get(0);
        } else {
            second = 60;
        }
        Log.d(TAG, "getSecond: second =" + second);
        return second;
    }

    /**
     * Restarts the schedule with a copy of the current queue, so delays already consumed by
     * getSecond() are not used again.
     */
    private static void resumeInterstitial(Context context, String appId) {
        Integer[] seconds = new Integer[interstitialSeconds.size()];
        for (int i = 0; i < interstitialSeconds.size(); i++) {
            seconds[i] = interstitialSeconds.get(i);
        }
        Admob.newInterstitial(context, appId, seconds);
    }


    public static void newInterstitial(Context context, String appId, Integer... seconds) {
        Log.d(TAG, "getSecond: newSecondssss");
        // While an ad is in progress, this call only stops the schedule and starts no timer. The
        // call to resumeInterstitial() right after showInterstitial() lands here, so the next timer
        // is started by the ad's close or failure callback.
        if (interstitialShow) {
            stopInterstitial();
            return;
        }

        // Replace the queue, not append, because resumeInterstitial() passes back the remaining
        // queue itself.
        interstitialSeconds.clear();
        interstitialSeconds.addAll(Arrays.asList(seconds));
        Admob.stopInterstitial();
        interstitialTimer = new Countdown(new CountdownListener() {
            @Override
            public void onFinishRemainingTime() {
                // A timer that fires while an ad is still in progress is dropped and starts
                // nothing further.
                if (interstitialShow)
                    return;
                Admob.showInterstitial(context, appId);
                resumeInterstitial(context, appId);
            }
        }, getSecond());
        interstitialTimer.start();
    }

    /**
     * Creates a fresh InterstitialAd for each showing and sets the flag before loading, so the
     * resumeInterstitial() that follows in the timer callback only stops the schedule.
     */
    private static void showInterstitial(Context context, String appId) {
        Log.d(TAG, "showInterstitial: ");
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(appId);
        interstitialShow = true;
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // The flag is cleared before resuming, because newInterstitial() would otherwise
                // just stop the schedule again.
                interstitialShow = false;
                Admob.resumeInterstitial(context, appId);
                Log.d(TAG, "onAdClosed: ");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                interstitialShow = false;
                Admob.resumeInterstitial(context, appId);
                Log.d(TAG, "onAdFailedToLoad: ");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                // Leaving the app clears the flag but does not resume; only a later close or
                // failure callback, or a new newInterstitial() call, starts a timer.
                interstitialShow = false;
                Log.d(TAG, "onAdLeftApplication: ");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.d(TAG, "onAdOpened: ");
                interstitialShow = true;
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d(TAG, "onAdLoaded: ");

                interstitialAd.show();
            }
        });
    }


    /**
     * The returned Reward starts loading a rewarded video in its constructor.
     */
    public static Reward newReward(Context context, String appId, RewardListener rewardListener) {
        return new Reward(context, appId, rewardListener);
    }
}
