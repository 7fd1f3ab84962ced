/*
 * Callbacks from Reward: isReady when a video loads, finish with outcome and amount.
 */
package com.telnenor.api.admob;

public interface RewardListener {
    void finish(boolean ok, int amount);

    void isReady(boolean ready);
}
