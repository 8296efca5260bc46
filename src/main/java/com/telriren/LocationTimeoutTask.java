/*
 * Posted by start with a 10-second delay; when it fires, it ends the attempt through finish with
 * no fix.
 */
package com.telriren;

import android.location.LocationManager;

public final class LocationTimeoutTask implements Runnable {
    public final LocationManager locationManager;

    public LocationTimeoutTask(LocationManager lm) {
        locationManager = lm;
    }

    @Override
    public final void run() {
        LocationHelper.decode("1b18010d0f1f04", 0x50);
        LocationHelper.finish(locationManager, null);
    }
}
