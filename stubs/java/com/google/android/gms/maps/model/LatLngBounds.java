// Stands in for LatLngBounds of Google Play services maps (com.google.android.gms:play-services-maps),
// which is not served here. Only the members this app uses: it holds its two corners.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
