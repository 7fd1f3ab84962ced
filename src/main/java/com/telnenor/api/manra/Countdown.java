/*
 * Schedules timed callbacks on an Android Handler in one of two modes. start() clears pending
 * callbacks and makes a new Handler. If a CountdownListener is set, it posts one call after second
 * seconds; otherwise, with a TimerListener, it ticks about once a second and reports elapsed time
 * until maxSeconds pass. cancel() removes everything posted on the current handler.
 */
package com.telnenor.api.manra;

import android.os.Handler;
import android.util.Log;

public class Countdown {

    int remainingTime = 0;

    private final String TAG = "Countdown";
    Handler handler;
    Runnable runnable;//postDelayed die çağrılacak runnable
    /**
     * Seconds for the one-shot delay; getMiliSecond multiplies by 1000, so the default 500 gives
     * 500000 ms.
     */
    int second = 500;
    int maxSeconds = 1;//max saniye
    long starttime = 0;//başlangıç zamanı
    CountdownListener countdownListener;
    TimerListener timerListener;
    private boolean isRun = false;

    /**
     * start() checks the CountdownListener first, so a non-null one here selects the one-shot mode
     * with the default second.
     */
    public Countdown(int maxSeconds, TimerListener timerListener, CountdownListener countdownListener) {
        setCountdownListener(countdownListener);
        setTimerListener(timerListener);
        setMaxSeconds(maxSeconds);
    }

    public Countdown(CountdownListener countdownListener, int second) {
        setCountdownListener(countdownListener);
        setSecond(second);
    }

    public int getMaxSeconds() {
        return maxSeconds;
    }


    public boolean isRun() {
        return isRun;
    }

    public int getSecond() {
        return second;
    }

    public int getMiliSecond() {
        return getSecond() * 1000;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(int remainingTime) {
        this.remainingTime = remainingTime;
    }

    public CountdownListener getCountdownListener() {
        return countdownListener;
    }

    public void setTimerListener(TimerListener timerListener) {
        this.timerListener = timerListener;
    }

    public TimerListener getTimerListener() {
        return timerListener;
    }

    public void setMaxSeconds(int maxSeconds) {
        this.maxSeconds = maxSeconds;
    }

    public void setCountdownListener(CountdownListener countdownListener) {
        this.countdownListener = countdownListener;
    }


    public void start() {
        Log.d(TAG, "setHandler: ");
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // new Handler() binds to the calling thread's Looper, so start() must run on a thread that
        // has one, and the callbacks run there.
        handler = new Handler();
        if (getCountdownListener() != null) {
            setOneShotRunnable();
        } else {
            if (getTimerListener() != null)
                setTimerRunnable();
        }
    }

    public void cancel() {
        Log.d(TAG, "cancel: ");
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void setTimerRunnable() {
        runnable = new Runnable() {
            @Override
            public void run() {
                isRun = true;
                // For example, 75400 ms after start gives elapsed 75, minutes 1, seconds 15, the
                // label "1:15", and a remaining value of maxSeconds minus 75.
                long millis = System.currentTimeMillis() - starttime;
                int elapsed = (int) (millis / 1000);
                int minutes = elapsed / 60;
                int seconds = elapsed % 60;
                if (getTimerListener() != null)
                    getTimerListener().onSeconds(minutes, seconds, getMaxSeconds() - elapsed, String.format("%d:%02d", minutes, seconds));

                // Stops once more than maxSeconds have passed; otherwise it reposts itself a
                // second later, so ticks drift by each tick's own run time.
                if (starttime + (getMaxSeconds() * 1000) < System.currentTimeMillis()) {
                    if (getCountdownListener() != null)
                        getCountdownListener().onFinishRemainingTime();
                    cancel();
                } else {
                    handler.postDelayed(runnable, 1000);
                }

            }
        };
        starttime = System.currentTimeMillis();
        // A 1 ms delay makes the first tick report 0:00 almost at once.
        handler.postDelayed(runnable, 1);
    }

    private void setOneShotRunnable() {
        runnable = new Runnable() {
            @Override
            public void run() {
                getCountdownListener().onFinishRemainingTime();
            }
        };
        handler.postDelayed(runnable, getMiliSecond());
    }
}
