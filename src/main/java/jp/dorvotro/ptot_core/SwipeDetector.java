package jp.dorvotro.ptot_core;

import android.view.MotionEvent;

/**
 * Tells the direction of a fling for QuestionActivity's gesture listener. A fling counts when it
 * travels at least SWIPE_MIN_DISTANCE pixels, mostly along one axis, faster than
 * SWIPE_THRESHOLD_VELOCITY pixels per second.
 */
public class SwipeDetector {

    /**
     * Raw pixels from MotionEvent, so the same distance is a shorter physical move on denser
     * screens.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    public boolean isSwipeDown(MotionEvent e1, MotionEvent e2, float velocityY) {
        // Screen Y grows downward. A move of 150 px down at 300 px/s counts as down.
        return isVertical(e1, e2) && e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY;
    }

    public boolean isSwipeUp(MotionEvent e1, MotionEvent e2, float velocityY) {
        return isVertical(e1, e2) && e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY;
    }

    public boolean isSwipeLeft(MotionEvent e1, MotionEvent e2, float velocityX) {
        // Left means the finger ended at a smaller X than it started.
        return !isVertical(e1, e2) && e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY;
    }

    public boolean isSwipeRight(MotionEvent e1, MotionEvent e2, float velocityX) {
        return !isVertical(e1, e2) && e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY;
    }

    // The longer axis of the move decides, so a sideways swipe that drifts a little up or down
    // still counts as left or right.
    private boolean isVertical(MotionEvent e1, MotionEvent e2) {
        // Equal distances on both axes count as horizontal.
        return Math.abs(e2.getY() - e1.getY()) > Math.abs(e2.getX() - e1.getX());
    }
}
