package com.telnenor.api.manra;

public class Text {
    public String onlyNumber(CharSequence charSequence) {
        String s = charSequence.toString().replaceAll("[^0-9]", "");
        return s;
    }

    public String onlyText(CharSequence charSequence) {
        // Keeps only uppercase ASCII letters, so "Ab1C" gives "AC".
        String s = charSequence.toString().replaceAll("[^A-Z]", "");
        return s;
    }

    public String[] getTit(String article, String sportName) {
        // split treats sportName as a regular expression, so characters such as '.' or '+' are not
        // matched literally.
        return article.split(sportName);
    }
}
