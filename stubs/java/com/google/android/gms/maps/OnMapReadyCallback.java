/* Stand-in for Google Maps (a renderer, not rebuilt here): draws nothing, but the GoogleMap it hands out keeps the markers, camera and click listener the code sets. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
