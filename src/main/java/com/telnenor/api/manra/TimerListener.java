package com.telnenor.api.manra;

public interface TimerListener {
    /**
     * The elapsed minutes and seconds arrive as separate ints, with the seconds left and the
     * elapsed time as "m:ss".
     */
    public void onSeconds(int minutes, int seconds, int secondsLeft, String elapsed);
}
