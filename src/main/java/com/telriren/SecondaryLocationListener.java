/*
 * Listens on the secondary provider for requestUpdates. A fix, or the provider being turned off,
 * goes to finish, which unregisters this listener. Because finish runs once per attempt, whichever
 * listener reports first decides the result.
 */
package com.telriren;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public final class SecondaryLocationListener implements LocationListener {

    public final LocationManager locationManager;

    public SecondaryLocationListener(LocationManager lm) {
        locationManager = lm;
    }

    /**
     * Same hex and chained-XOR scheme as LocationHelper.decode, but the key is XORed with 0x79 and
     * the first byte with 0x68.
     */
    public static String decode(String s, int i) {
        try {
            int j, k;
            int len = s.length() / 2;
            char[] inChars = s.toCharArray();
            byte[] chars = new byte[len];
            String h = "0123456789abcdef";

            for (j = 0; j < len; j++) {
                k = j * 2;
                chars[j] = (byte) ((h.indexOf(inChars[k]) << 4) | h.indexOf(inChars[k + 1]));
            }

            i ^= 0x79;
            chars[0] ^= 0x68;
            for (j = 1; j < len; j++) {
                chars[j] ^= chars[j - 1] ^ i;
            }
            return new String(chars, "UTF-8");
        } catch (Exception ignored) {
        }
        return "";
    }

    @Override
    public final void onLocationChanged(Location location) {
        decode("1b524254524254", 45);
        LocationHelper.finish(locationManager, location);
    }

    public final void onFlushComplete(int requestCode) {
    }

    /**
     * With the provider turned off, no fix can come from it, so the attempt ends with null and the
     * previous lastLocation is kept.
     */
    @Override
    public final void onProviderDisabled(String provider) {
        decode("1866797d7b696573495f697e76676a6d65", 29);
        LocationHelper.finish(locationManager, null);
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
