/*
 * Map fragment that lays a transparent, full-size overlay over the map's own view and turns the
 * touches it sees into start- and stop-scrolling callbacks. The overlay reports each event and
 * then hands it on to normal dispatch. A listener has to be set before the map can be touched,
 * because the overlay calls it without a null check.
 */
package com.draronix.qrcode.ui.view.control;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.SupportMapFragment;

public class InterceptTouchMapFragment extends SupportMapFragment {
    public interface OnTouchListener {
        void onStartScrollingMap();
        void onStopScrollingMap();
    }

    private OnTouchListener mOnTouchListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        // The overlay is added last, so it sits above the map's children and is offered touches
        // first. The cast assumes the map fragment's root view is a ViewGroup.
        if (view != null) {
            ((ViewGroup) view).addView(new TouchableWrapper(getActivity()),
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    public void setOnTouchListener(OnTouchListener listener) {
        mOnTouchListener = listener;
    }

    // Transparent overlay that reports when the user starts and stops touching the map
    private class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);

            setBackgroundColor(
                    ContextCompat.getColor(context, android.R.color.transparent));
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // The action is compared unmasked, so second-finger down and up events fall to default
            // and are not reported.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mOnTouchListener.onStartScrollingMap();
                    break;

                case MotionEvent.ACTION_UP:
                    mOnTouchListener.onStopScrollingMap();
                    break;

                default:
                    break;
            }
            return super.dispatchTouchEvent(event);
        }
    }
}
