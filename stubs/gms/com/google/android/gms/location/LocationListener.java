/*
 * Stand-in for Google Play services' LocationListener, which isn't served at the version the app
 * calls.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
