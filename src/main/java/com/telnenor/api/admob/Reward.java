/*
 * Wraps the SDK's rewarded video ad for one ad unit and reports to a RewardListener. The
 * constructor installs the listener and starts a load. isReady(true) signals a loaded video, and
 * show() plays a video only when one is loaded. Since only start() loads, each new video needs
 * another start() call after the previous one is shown.
 */
package com.telnenor.api.admob;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class Reward {
    private static final String TAG = "Reward";
    RewardedVideoAd mRewardedVideoAd;
    String id = "";

    public Reward(Context context, String id, final RewardListener rewardListener) {
        this.id = id;
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        // Only load, reward, close and load-failure events reach the listener; a completed video
        // can report finish(true, amount) from onRewarded and later finish(false, 0) when it
        // closes.
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                rewardListener.isReady(true);
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdClosed() {
                rewardListener.finish(false, 0);
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                rewardListener.finish(true, rewardItem.getAmount());
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                rewardListener.finish(false, 0);
            }
        });

        start();
    }

    public void start() {
        if (!mRewardedVideoAd.isLoaded())
            mRewardedVideoAd.loadAd(id, new AdRequest.Builder().build());
    }

    /**
     * Returns false and does nothing when no video is loaded.
     */
    public boolean show() {
        if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
            return true;
        } else {
            return false;
        }

    }
}
