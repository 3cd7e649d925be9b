/*
 * Stand-in for Google Play services' availability check (stubs/, not Google's code): the map
 * stand-in in com.google.android.gms.maps needs no services on the device, so it is always there.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    /** Google Play services' "success" code. */
    public static final int SUCCESS = 0;

    public static int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }
}
