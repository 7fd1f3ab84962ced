package com.telnenor.api.fragments.form;

/**
 * One spinner choice in a form: the row shows value, and the form submits key.
 */
public class SpinnerItem {
    public String key;
    public String value;

    public SpinnerItem(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
