/*
 * Tests LastKnownLocationProvider, which turns the device's last known fix into JSON. It prefers a
 * GPS fix over a network fix. It returns an empty string when there is no permission, no context
 * or no fix. When there is no fix, it also starts a LocationHelper session whose result later
 * calls serve from the cache. Assertions inspect JSON values instead of key names, and each test
 * resets LocationHelper's static cache and ends any running session.
 */
package com.telriren.android.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.telriren.LocationHelperTest.fix;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.telriren.LocationHelper;
import com.telriren.LocationHelperTest;
import com.telriren.android.sdk.api.LocationInfoSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LastKnownLocationProviderTest {
    /**
     * One instance serves every call in a test, which shows the cached fix is shared state and not
     * held by the instance.
     */
    private final LocationInfoSource source = new LastKnownLocationProvider();
    private Application app;
    private LocationManager lm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, true);
        LocationHelper.lastLocation = null;
    }

    @After
    public void tearDown() throws InterruptedException {
        // Ends the refresh session that an empty lookup may have started, so its thread does not
        // leak into the next test.
        LocationHelperTest.endSession(lm);
    }

    /**
     * Collects the values in key order, so the tests check content without depending on key names.
     */
    private static List<Object> values(JSONObject json) throws Exception {
        List<Object> values = new ArrayList<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            values.add(json.get(keys.next()));
        }
        return values;
    }

    @Test
    public void gpsFixIsPreferredOverNetworkFix() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(lm).setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 48.85, 2.35));
        // Both providers hold a fix, and the GPS one at 52.52, 13.405 must win over the network
        // one.
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 52.52, 13.405));

        JSONObject json = new JSONObject(source.getLastLocationJson(app, 0));

        List<Object> values = values(json);
        assertTrue(values.contains(GPS_PROVIDER));
        assertTrue(values.contains(52.52));
        assertTrue(values.contains(13.405));
        assertTrue(values.contains(12.5));
        // A fix without altitude or an elapsed-realtime stamp gives exactly five keys: the four
        // values checked above and one more.
        assertEquals(5, json.length());
    }

    @Test
    public void emptyWithoutPermissionOrContext() {
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 52.52, 13.405));
        // The fix exists but no permission has been granted, so the result is empty.
        assertEquals("", source.getLastLocationJson(app, 0));

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Permission is granted now, so the empty result comes only from the null context.
        assertEquals("", source.getLastLocationJson(null, 0));
    }

    @Test
    public void noFixStartsRefreshWhoseFixIsThenServedFromCache() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);

        // No fix is known, so the call returns empty but leaves a refresh session running.
        assertEquals("", source.getLastLocationJson(app, 0));
        assertTrue(LocationHelper.running);

        HandlerThread t = LocationHelper.handlerThread;
        // Runs the session's queued request task so the simulated fix has a listener to reach.
        shadowOf(t.getLooper()).idle();
        shadowOf(lm).simulateLocation(fix(NETWORK_PROVIDER, 40.41, -3.70));
        t.join(5000);
        assertFalse(LocationHelper.running);
        // Only the cache holds the fix now.
        shadowOf(lm).setLastKnownLocation(NETWORK_PROVIDER, null);

        List<Object> values = values(new JSONObject(source.getLastLocationJson(app, 0)));
        assertTrue(values.contains(NETWORK_PROVIDER));
        assertTrue(values.contains(40.41));
        assertTrue(values.contains(-3.70));
    }

    @Test
    public void optionalFieldsAddKeysOnlyWhenTheFixHasThem() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        Location location = fix(NETWORK_PROVIDER, 52.52, 13.405);
        shadowOf(lm).setLastKnownLocation(NETWORK_PROVIDER, location);
        int plain = new JSONObject(source.getLastLocationJson(app, 0)).length();

        location.setAltitude(34.0);
        shadowOf(lm).setLastKnownLocation(NETWORK_PROVIDER, location);
        // Adding altitude adds exactly one key.
        assertEquals(plain + 1, new JSONObject(source.getLastLocationJson(app, 0)).length());

        // The fix's age is written once its elapsed-realtime stamp is known.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).setLastKnownLocation(NETWORK_PROVIDER, location);
        // The count rises to plain + 2 because the altitude set earlier is still on the same fix.
        assertEquals(plain + 2, new JSONObject(source.getLastLocationJson(app, 0)).length());
    }
}
