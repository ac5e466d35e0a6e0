// Stands in for MapFragment of Google Play services maps (com.google.android.gms:play-services-maps),
// which is not served here. It shows a plain light grey view and owns one GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private final GoogleMap mGoogleMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xE5, 0xE5, 0xE5));
        return view;
    }

    public GoogleMap getMap() {
        return mGoogleMap;
    }
}
