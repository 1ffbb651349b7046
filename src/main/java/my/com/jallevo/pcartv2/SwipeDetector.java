package my.com.jallevo.pcartv2;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that records the last gesture on a list. ACTION_DOWN clears it and keeps the start
 * point; ACTION_UP sets the swipe when the finger moved at least MIN_DISTANCE sideways (a vertical
 * move scrolls the list, which fires no onItemClick). onTouch always returns false, so the list
 * still scrolls and still fires onItemClick, where the caller asks swipeDetected() and getAction():
 * RL deletes the row, LR does nothing.
 */
public class SwipeDetector implements View.OnTouchListener {

    public static enum Action {
        LR, // Left to Right
        RL, // Right to Left
        None // when no action was detected
    }

    private static final String logTag = "SwipeDetector";
    private static final int MIN_DISTANCE = 100;
    private float downX, downY, upX, upY;
    private Action mSwipeDetected = Action.None;

    public boolean swipeDetected() {
        return mSwipeDetected != Action.None;
    }

    public Action getAction() {
        return mSwipeDetected;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                mSwipeDetected = Action.None;
                return false;
            case MotionEvent.ACTION_UP:
                upX = event.getX();
                upY = event.getY();

                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // Horizontal swipe
                if (Math.abs(deltaX) > MIN_DISTANCE && Math.abs(deltaX) >= Math.abs(deltaY)) {
                    if (deltaX < 0) {
                        Log.d(logTag, "Swipe Left to Right");
                        mSwipeDetected = Action.LR;
                        return false;
                    }
                    if (deltaX > 0) {
                        Log.d(logTag, "Swipe Right to Left");
                        mSwipeDetected = Action.RL;
                        return false;
                    }
                }
                return false;
        }
        return false;
    }
}
