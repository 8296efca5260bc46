/*
 * Listens on the primary provider for requestUpdates. The first fix, or the provider being turned
 * off, is passed to finish, which unregisters this listener and stops the helper thread. Calls
 * that arrive after finish has run return early, because running is then false.
 */
package com.telriren;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public final class PrimaryLocationListener implements LocationListener {

    public final LocationManager locationManager;

    public PrimaryLocationListener(LocationManager lm) {
        locationManager = lm;
    }

    /**
     * Same hex and chained-XOR scheme as LocationHelper.decode, but the key is XORed with 0x12 and
     * the first byte with 0xE.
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

            i ^= 0x12;
            chars[0] ^= 0xE;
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
        decode("7d465640465640", 82);
        LocationHelper.finish(locationManager, location);
    }

    public final void onFlushComplete(int requestCode) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
        decode("62727d73646c77703f21736c686e7c706623357c6b63727f78703521736c686e7c70663e", 99);
        decode("7e6c737771636f79435563747c6d60676f", 124);
        LocationHelper.finish(locationManager, null);
    }

    /**
     * Left empty, like the flush and status callbacks, so only a fix or a disabled provider ends
     * the request.
     */
    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
