/*
 * Holds one permission name as a string constant for code to reference.
 */
package com.alverio.memotalk;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE = "com.webnautes.googlemaps.locationapi.maps.permission.MAPS_RECEIVE";
    }
}
