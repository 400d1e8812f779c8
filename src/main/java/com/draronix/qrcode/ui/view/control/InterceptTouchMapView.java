package com.draronix.qrcode.ui.view.control;

import android.content.Context;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

/**
 * Map view that keeps its touches from the parent: from the finger going down on the map until it
 * lifts, the parent (e.g. a ScrollView) may not take the gesture, so dragging moves the map.
 */
public class InterceptTouchMapView extends MapView {

    public InterceptTouchMapView(Context context) {
        super(context);
    }

    /**
     * Only observes events; the super call still passes them on to the map. ACTION_CANCEL falls to
     * default, as in InterceptTouchMapFragment.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;

            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
