package com.telnenor.api.extra;

import com.telnenor.api.ManraApi;

/**
 * Small helpers that need the library's context.
 */
public class Extra {

    /**
     * Converts dp to pixels with the display density of ManraApi's context: 50 dp at density 2.0
     * is 100 px.
     */
    public static float convertDpToPixel(float dp) {
        return dp * ManraApi.getContext().getResources().getDisplayMetrics().density;
    }
}
