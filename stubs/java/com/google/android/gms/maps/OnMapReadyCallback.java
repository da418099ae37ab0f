// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (play-services-maps, which needs Play
// services and its renderer, neither of which exists under Robolectric).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
