// Stands in for GoogleMap of Google Play services maps (com.google.android.gms:play-services-maps),
// which is not served here. Nothing is drawn: it keeps the polylines added and the last camera
// update, so they can be read back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final UiSettings mUiSettings = new UiSettings();
    private final List<PolylineOptions> mPolylines = new ArrayList<PolylineOptions>();
    private CameraUpdate mCameraUpdate;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        mCameraUpdate = update;
    }

    public List<PolylineOptions> getPolylines() {
        return mPolylines;
    }

    // The last update given to moveCamera, or null before the first one.
    public CameraUpdate getCameraUpdate() {
        return mCameraUpdate;
    }
}
