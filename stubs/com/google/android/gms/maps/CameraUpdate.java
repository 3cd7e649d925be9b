/*
 * Stand-in for the map library's CameraUpdate (stubs/, not Google's code): a new camera target,
 * and a new zoom unless it is NaN.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
