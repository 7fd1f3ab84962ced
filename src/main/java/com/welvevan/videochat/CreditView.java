/*
 * Compound view that inflates the credit_view layout into itself and shows a number in its credit
 * text view; every constructor calls init so the child view exists before setCredit is used.
 */
package com.welvevan.videochat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Class for show user credit
 */
public class CreditView extends LinearLayout {

    private TextView creditView;

    public CreditView(Context context) {
        super(context);
        init();
    }

    public CreditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CreditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.credit_view, this);
        creditView = findViewById(R.id.credit);
    }

    public void setCredit(int credit) {
        // String.valueOf is needed because setText with a bare int is read as a string resource
        // id.
        creditView.setText(String.valueOf(credit));
    }
}
