/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service not rebuilt here: every requested ad loads and shows a plain placeholder. */
package com.google.android.gms.ads;

/** Ad events; override the ones needed. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
