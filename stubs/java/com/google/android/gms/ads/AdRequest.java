/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service not rebuilt here: every requested ad loads and shows a plain placeholder. */
package com.google.android.gms.ads;

/** A request for one ad; it carries no targeting here. */
public class AdRequest {
    private AdRequest() {
    }

    /** Builds a request. */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
