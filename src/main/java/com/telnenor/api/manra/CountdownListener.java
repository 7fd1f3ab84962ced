/*
 * Callback run when a Countdown's one-shot delay ends.
 */
package com.telnenor.api.manra;

public interface CountdownListener {
    void onFinishRemainingTime();
}
