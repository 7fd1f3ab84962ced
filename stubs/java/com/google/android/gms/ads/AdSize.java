/* Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service not rebuilt here: every requested ad loads and shows a plain placeholder. */
package com.google.android.gms.ads;

/** A banner size in dp; -1 is the full width, -2 an automatic height (50 dp on a phone). */
public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
