/*
 * Filters text down to ASCII digits or to capital letters A–Z, and splits text around a word.
 */
package com.telnenor.api.manra;

public class Text {
    public String onlyNumber(CharSequence charSequence) {
        // e.g. '+1 (22)' gives '122'.
        return charSequence.toString().replaceAll("[^0-9]", "");
    }

    public String onlyText(CharSequence charSequence) {
        return charSequence.toString().replaceAll("[^A-Z]", "");
    }

    /**
     * sportName is treated as a regex, and trailing empty parts are dropped.
     */
    public String[] getTit(String article, String sportName) {
        return article.split(sportName);
    }
}
