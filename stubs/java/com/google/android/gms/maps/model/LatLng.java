/* Stand-in for Google Maps (a renderer, not rebuilt here): draws nothing, but the GoogleMap it hands out keeps the markers, camera and click listener the code sets. */
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
