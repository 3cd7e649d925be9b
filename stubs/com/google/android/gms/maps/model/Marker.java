/*
 * Stand-in for the map library's Marker (stubs/, not Google's code): what addMarker hands back.
 */
package com.google.android.gms.maps.model;

public final class Marker {
}
