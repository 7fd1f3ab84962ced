package com.telnenor.api.manra;

public interface TimerListener {
    /**
     * day, hour and min arrive as separate ints, with remaining as a string.
     */
    public void onSeconds(int day, int hour, int min, String remaining);
}
