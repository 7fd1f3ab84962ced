/*
 * The constructor builds a gesture detector, makes itself the view's touch listener and passes it
 * every event; only the detector's fling callback can lead to onFinish.
 */
package com.welvevan.videochat;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Watches a view for horizontal swipes and reports each through onFinish: true for a forward swipe
 * (right to left), false for a backward one (left to right).
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;
    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(View view) {
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // True on down claims the gesture, so the detector goes on to report the fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null)
                    return false;
                float distanceX = e2.getX() - e1.getX();
                // Rejects mostly vertical, short or slow flings: moving 150 px left and 40 px down
                // at 300 px/s passes and gives onFinish(true).
                if (Math.abs(distanceX) < Math.abs(e2.getY() - e1.getY())
                        || Math.abs(distanceX) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY)
                    return false;
                onFinish(distanceX < 0);
                return true;
            }
        });
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Does nothing here; subclasses override it to act on the swipe.
     */
    public void onFinish(boolean status) {
    }
}
