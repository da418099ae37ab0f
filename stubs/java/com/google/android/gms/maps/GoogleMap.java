// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps, which needs Play services
// and its renderer, neither of which exists under Robolectric): draws nothing, but keeps what it is
// given (camera, zoom limits, style, my-location layer, polygons, markers) for a run to read back.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    /** The app passes null; animations end at once here, so nothing would be called. */
    public interface CancelableCallback {
    }

    private final View myLocationButton;
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private float minZoom = 2;
    private float maxZoom = 21;
    private MapStyleOptions mapStyle;
    private boolean myLocationEnabled;
    private final List<PolygonOptions> polygons = new ArrayList<>();
    private final List<MarkerOptions> markers = new ArrayList<>();

    GoogleMap(View myLocationButton) {
        this.myLocationButton = myLocationButton;
    }

    /** Moves the camera at once (no animation), with the zoom kept within the zoom preferences. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition p = update.position;
        cameraPosition = new CameraPosition.Builder().target(p.target)
                .zoom(Math.max(minZoom, Math.min(maxZoom, p.zoom))).build();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = minZoomPreference;
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = maxZoomPreference;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        return true;
    }

    /** For tests: the style last set. */
    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    /** The my-location button shows while the layer is on. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void addPolygon(PolygonOptions options) {
        polygons.add(options);
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    /** For tests: the polygons added, in order. */
    public List<PolygonOptions> getPolygons() {
        return polygons;
    }

    /** For tests: the markers added, in order. */
    public List<MarkerOptions> getMarkers() {
        return markers;
    }
}
