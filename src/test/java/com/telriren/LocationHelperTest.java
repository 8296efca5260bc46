/*
 * Tests LocationHelper's one-shot location session against Robolectric's LocationManager and
 * looper. A session starts a HandlerThread and registers requests, preferring the network provider
 * over GPS. It ends on the first fix, after a ten-second timeout, or when a provider is disabled,
 * and leaves running false with its listeners removed. The tests read and reset LocationHelper's
 * static fields lastLocation, running and handlerThread. setUp and tearDown bring that static
 * state back to a known baseline, because it outlives each test.
 */
package com.telriren;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.HandlerThread;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {
    private LocationManager lm;
    private ShadowLocationManager shadowLm;
    /**
     * Captured at construction so tearDown can restore it after tests that fake an older SDK
     * level.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowLm = shadowOf(lm);
        // The network provider is enabled by default, so sessions ask it first unless a test turns
        // it off.
        shadowLm.setProviderEnabled(NETWORK_PROVIDER, true);
        // The cached fix is static and would otherwise carry over from an earlier test.
        LocationHelper.lastLocation = null;
    }

    @After
    public void tearDown() throws InterruptedException {
        endSession(lm);
        // Restores SDK_INT, which the pre-Android-11 tests lower to Q.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** Each test ends with no session running, its thread gone. */
    public static void endSession(LocationManager lm) throws InterruptedException {
        // The thread is captured before finish so it can still be joined once finish has run.
        HandlerThread t = LocationHelper.handlerThread;
        LocationHelper.finish(lm, null);
        if (t != null) {
            // The wait is bounded at five seconds, so a thread that never quits cannot hang the
            // suite.
            t.join(5000);
        }
    }

    /** Starts a session; finish takes the same lock, so the thread is read before it can end. */
    private HandlerThread start() {
        synchronized (LocationHelper.class) {
            LocationHelper.start(lm, true, true);
            return LocationHelper.handlerThread;
        }
    }

    /** Starts a session that waits for a fix, and lets its request task run. */
    private HandlerThread startSession() {
        HandlerThread t = start();
        // Requests are posted to the session's looper and are registered only after the looper
        // runs its queued tasks.
        shadowOf(t.getLooper()).idle();
        return t;
    }

    /** A fix as a provider reports it. */
    public static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The test for LastKnownLocationProvider expects this accuracy value, 12.5, to appear in
        // the JSON.
        location.setAccuracy(12.5f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void currentLocationAsksNetworkFirstAndCachesItsFix() throws InterruptedException {
        HandlerThread t = startSession();
        assertEquals(1, shadowLm.getLocationRequests(NETWORK_PROVIDER).size());
        assertTrue(shadowLm.getLocationRequests(GPS_PROVIDER).isEmpty());

        Location location = fix(NETWORK_PROVIDER, 52.52, 13.405);
        shadowLm.simulateLocation(location);
        // The fix ends the session, and the thread quits, so the join returns before the
        // assertions read its state.
        t.join(5000);

        assertFalse(LocationHelper.running);
        assertEquals(location.getLatitude(), LocationHelper.lastLocation.getLatitude(), 0);
    }

    @Test
    public void currentLocationFallsBackToGpsAndEndsAtOnceWithNoProvider() throws InterruptedException {
        // With network off, the session must fall back to a GPS request.
        shadowLm.setProviderEnabled(NETWORK_PROVIDER, false);
        startSession();
        assertEquals(1, shadowLm.getLocationRequests(GPS_PROVIDER).size());
        // Ends the first session so the next start is not ignored as a second start.
        LocationHelper.finish(lm, null);

        shadowLm.setProviderEnabled(GPS_PROVIDER, false);
        // With both providers off, the session ends at once and records no fix, so the join
        // returns without any fix being simulated.
        start().join(5000);
        assertFalse(LocationHelper.running);
        assertNull(LocationHelper.lastLocation);
    }

    @Test
    public void secondStartWhileRunningIsIgnored() {
        HandlerThread t = startSession();
        // This direct start happens while the session is still running, so it must register no
        // second request and keep the same thread.
        LocationHelper.start(lm, true, true);
        assertSame(t, LocationHelper.handlerThread);
        assertEquals(1, shadowLm.getLocationRequests(NETWORK_PROVIDER).size());
    }

    @Test
    public void timeoutEndsSessionWithNoFixAfterTenSeconds() throws InterruptedException {
        HandlerThread t = startSession();
        // At 9999 ms the ten-second timeout has not yet fired, even after the looper runs its due
        // tasks.
        ShadowSystemClock.advanceBy(Duration.ofMillis(9999));
        shadowOf(t.getLooper()).idle();
        assertTrue(LocationHelper.running);

        // One more millisecond reaches 10000 ms, which fires the timeout and ends the session with
        // no fix.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        t.join(5000);
        assertFalse(LocationHelper.running);
        assertNull(LocationHelper.lastLocation);
        // The timeout also removes the network request.
        assertTrue(shadowLm.getLocationRequests(NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void beforeAndroid11FirstFixEndsSessionAndRemovesBothListeners() throws InterruptedException {
        // Faking API 29 sends the session down the pre-Android-11 path, which listens on both
        // providers at once.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        HandlerThread t = startSession();
        assertEquals(1, shadowLm.getLocationUpdateListeners(GPS_PROVIDER).size());
        assertEquals(1, shadowLm.getLocationUpdateListeners(NETWORK_PROVIDER).size());

        Location location = fix(GPS_PROVIDER, 52.52, 13.405);
        shadowLm.simulateLocation(location);
        t.join(5000);

        assertFalse(LocationHelper.running);
        assertEquals(location.getLongitude(), LocationHelper.lastLocation.getLongitude(), 0);
        // A fix from either provider removes both listeners, not only the one that reported.
        assertTrue(shadowLm.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void beforeAndroid11DisabledProviderEndsSessionWithNoFix() throws InterruptedException {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        HandlerThread t = startSession();

        // On this path, disabling a provider the session is listening to ends it without a fix.
        shadowLm.setProviderEnabled(NETWORK_PROVIDER, false);
        t.join(5000);

        assertFalse(LocationHelper.running);
        assertNull(LocationHelper.lastLocation);
        assertTrue(shadowLm.getLocationUpdateListeners().isEmpty());
    }
}
