/*
 * Turns a press-and-hold into repeated clicks. A press marks the view pressed and schedules a
 * runnable after 400 ms, which clicks and then reschedules itself every 60 ms while the view stays
 * pressed. Release clicks once more if the view is still pressed, then cancels the repeats.
 */
package com.draronix.qrcode.ui.control;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class RepeatOnTouchListener implements View.OnTouchListener {
    private static final String TAG = "RepeatOnTouchListener";

    /**
     * Created on the first touch and bound to that view, so one listener instance serves one view.
     */
    private RepeatButtonHandler mRepeatButtonHandler;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mRepeatButtonHandler == null) {
            mRepeatButtonHandler = new RepeatButtonHandler(v);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                // Clears any pending repeat so a second down cannot start two chains.
                v.removeCallbacks(mRepeatButtonHandler);
                v.postDelayed(mRepeatButtonHandler, 400);
                return true;
            case MotionEvent.ACTION_UP:
                if (v.isPressed()) {
                    v.performClick();
                }
                v.removeCallbacks(mRepeatButtonHandler);
                v.setPressed(false);
                return true;
        }
        return false;
    }

    private class RepeatButtonHandler implements Runnable {
        private View mView;

        public RepeatButtonHandler(View v) {
            mView = v;
        }

        @Override
        public void run() {
            mView.performClick();
            if (mView.isPressed()) {
                mView.postDelayed(this, 60);
            }
        }
    }

}
