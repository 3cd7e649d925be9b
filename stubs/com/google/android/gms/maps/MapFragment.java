/*
 * Stand-in for the map library's MapFragment (stubs/, not Google's code): no map service or tiles
 * can be had here, so the fragment shows GoogleMap's plain map view.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private GoogleMap map;

    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(getActivity());
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getMap().getView();
    }
}
