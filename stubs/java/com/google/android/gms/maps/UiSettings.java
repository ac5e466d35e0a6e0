// Stands in for UiSettings of Google Play services maps (com.google.android.gms:play-services-maps),
// which is not served here. It keeps the one setting this app changes.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mRotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return mRotateGesturesEnabled;
    }
}
