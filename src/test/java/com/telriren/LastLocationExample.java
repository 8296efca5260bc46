/*
 * Runs the library's location lookup the way a host app would, on a device simulated by
 * Robolectric, and prints the result. It grants fine-location permission and can plant a GPS fix
 * built from system properties. It then asks a LastKnownLocationProvider for JSON with client type
 * 0. The printed line is that JSON, or empty when the device has no fix.
 */
package com.telriren;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.telriren.android.location.LastKnownLocationProvider;
import com.telriren.android.sdk.api.LocationInfoSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's start, as a host app uses it; Robolectric stands in for the phone. Run it with
 * {@code mvn -q test -Dtest=LastLocationExample -Dlat=52.52 -Dlon=13.405}; without -Dlat/-Dlon the
 * device has no fix and an empty line is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class LastLocationExample {
    @Test
    public void printLastLocation() {
        Application app = RuntimeEnvironment.getApplication();
        // Without a location permission the provider returns an empty string even when a fix
        // exists, so the grant comes first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String lat = System.getProperty("lat");
        String lon = System.getProperty("lon");
        // Both properties must be given; with only one of them no fix is planted and the output is
        // empty.
        if (lat != null && lon != null) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Double.parseDouble throws NumberFormatException on a non-numeric property, which
            // fails the run before anything is printed.
            fix.setLatitude(Double.parseDouble(lat));
            fix.setLongitude(Double.parseDouble(lon));
            // The fix is stamped with the current wall-clock time, so it counts as just taken.
            fix.setTime(System.currentTimeMillis());
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            // The fix is planted before the provider is created and queried, so the lookup sees
            // it.
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
        LocationInfoSource source = new LastKnownLocationProvider();
        System.out.println(source.getLastLocationJson(app, 0));
    }
}
