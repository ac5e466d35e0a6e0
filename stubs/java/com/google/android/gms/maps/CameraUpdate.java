// Stands in for CameraUpdate of Google Play services maps (com.google.android.gms:play-services-maps),
// which is not served here. It holds the values CameraUpdateFactory was given: either bounds with a
// size and padding, or a centre with a zoom level; the fields of the other kind are null or 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    public final LatLngBounds bounds;
    public final int width;
    public final int height;
    public final int padding;
    public final LatLng latLng;
    public final float zoom;

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding, LatLng latLng, float zoom) {
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.latLng = latLng;
        this.zoom = zoom;
    }
}
