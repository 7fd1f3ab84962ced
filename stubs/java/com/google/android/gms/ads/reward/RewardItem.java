/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service not rebuilt here: every requested ad loads and shows a plain placeholder. */
package com.google.android.gms.ads.reward;

/** What a watched rewarded video gives. */
public interface RewardItem {
    String getType();

    int getAmount();
}
