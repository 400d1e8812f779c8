/* Stand-in for Google Maps (a renderer, not rebuilt here): draws nothing, but the GoogleMap it hands out keeps the markers, camera and click listener the code sets. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A new camera target, with a new zoom or (NaN) the current one.
 */
public class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
