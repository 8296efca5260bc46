package com.telriren.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.telriren.LocationHelper;
import com.telriren.android.sdk.api.LocationInfoSource;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the device's last known location and serializes it as a JSON string, returning an empty
 * string whenever no location can be produced.
 */
public class LastKnownLocationProvider implements LocationInfoSource {
    public void noop() {
    }

    @Override
    public String getLastLocationJson(Context context, int clientType) {
        if (context == null) {
            LocationHelper.decode("0c060b101b1706213b11130a", 95);
            LocationHelper.decode("0876625e426d63747c67602f24697c656c38337665737d6032", 52);
            return "";
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(LocationHelper.decode("034c434d5a52494e", 26));
        if (locationManager == null) {
            LocationHelper.decode("03747b75626a717646457b78787175605a466c6e77", 34);
            LocationHelper.decode("0876625e426d63747c67602f24697c656c38337665737d6032", 52);
            return "";
        }
        // Both permission checks are also handed to LocationHelper.start, so the flags must stay as
        // computed here.
        boolean gpsProviderEnable = LocationHelper.hasPermission(context, LocationHelper.decode("0e3c39252e353e796d26242c372933293532735c31333525333f2a3c34382920303f31262e3532", 102));
        boolean networkProviderEnable = LocationHelper.hasPermission(context, LocationHelper.decode("0e484d515a414a0d19525058435d475d4146072845474151474b5b4b495446515d54444b45525a4146", 18));
        // One of the two permissions is enough to continue.
        if (!gpsProviderEnable && !networkProviderEnable) {
            LocationHelper.decode("1f393b3328362c362a2d1d1d2d370714393f23363d2d", 121);
            LocationHelper.decode("0876625e426d63747c67602f24697c656c38337665737d6032", 52);
            return "";
        }
        JSONObject jsonObject = new JSONObject();
        // Starts empty so that a failure in getProviders falls through to the empty-result path
        // instead of leaving a null list.
        List<String> providers = Collections.EMPTY_LIST;
        try {
            // Only currently enabled providers are returned, so a disabled whitelisted provider is
            // skipped below.
            providers = locationManager.getProviders(true);
            LocationHelper.decode("033d323c2b23383f706e3c232721333f293f6d7b35313d30373f67", 107);
            Objects.toString(providers);
        } catch (Throwable th) {
            LocationHelper.decode("084e5d677647434f42454d77634e515553414d5b4d", 25);
            LocationHelper.logError(null, th);
        }
        if (!providers.isEmpty()) {
            Location lastKnownLocation = null;
            String poorPrecisionProvider = null;
            String gpsProvider = LocationHelper.decode("086c78", 46);
            String netProvider = LocationHelper.decode("01352f3d262327", 107);
            List<String> providerWhiteList = Arrays.asList(gpsProvider, netProvider);
            // List order sets priority: gpsProvider is tried before netProvider, and the first
            // non-null fix wins.
            for (String provider : providerWhiteList) {
                if (providers.contains(provider)) {
                    try {
                        Location location = locationManager.getLastKnownLocation(provider);
                        if (location != null) {
                            lastKnownLocation = location;
                            poorPrecisionProvider = provider;
                            break;
                        }
                    } catch (Throwable e) {
                        LocationHelper.decode("0833201a023c23361a05343029280002323d33242c3730", 100);
                        LocationHelper.logError(provider, e);
                    }
                }
            }
            // Fall back to the shared cached location when no provider has one
            if (lastKnownLocation == null && LocationHelper.lastLocation != null) {
                lastKnownLocation = LocationHelper.lastLocation;
                poorPrecisionProvider = lastKnownLocation.getProvider();
                LocationHelper.decode("034e414f58504b4c031e51574a5c4b12570c5f475a40717f45454f50466b714f4f4640", 24);
            }
            // Nothing usable was found, so a refresh is requested for later calls and this call
            // still returns "".
            if (lastKnownLocation == null) {
                LocationHelper.start(locationManager, gpsProviderEnable, networkProviderEnable);
                LocationHelper.decode("011b2a2d1b001d01070110181729291916180f071c1b", 79);
                LocationHelper.decode("0876625e426d63747c67602f24697c656c38337665737d6032", 52);
                return "";
            }
            boolean poorPrecision = false;
            Object result = null;
            try {
                Class<?> poorPrecisionClass = Class.forName(LocationHelper.decode("0c6967263f636263627564636f7f7f6364252a6a6f737863682f387e686c65272869676567642503486c7970725d6162", 48));
                // The located method takes an int and an Object; the location and provider travel
                // together in the Object argument.
                Method asPoorPrecision = poorPrecisionClass.getDeclaredMethod(LocationHelper.decode("0172", 121), Integer.TYPE, Object.class);
                // The location and its provider are passed together as one Object[] argument
                Object[] locationArgs = new Object[]{lastKnownLocation, poorPrecisionProvider};
                result = asPoorPrecision.invoke(poorPrecisionClass, clientType, locationArgs);
            } catch (Throwable th) {
                LocationHelper.decode("0217191d21291e18131d", 64);
                LocationHelper.logError(poorPrecisionProvider, th);
            }
            // A failed reflective call leaves result null, which counts as not poor precision.
            if (result != null) {
                poorPrecision = (Boolean) result;
            }
            // A poor-precision fix is still reported, but a refresh is requested as well.
            if (poorPrecision) {
                LocationHelper.start(locationManager, gpsProviderEnable, networkProviderEnable);
            }
            try {
                jsonObject.put(LocationHelper.decode("1b43475b", 27), lastKnownLocation.getProvider());
                jsonObject.put(LocationHelper.decode("030f17", 87), lastKnownLocation.getLatitude());
                jsonObject.put(LocationHelper.decode("034c4e46", 26), lastKnownLocation.getLongitude());
                jsonObject.put(LocationHelper.decode("0e080a", 95), lastKnownLocation.getAccuracy());
                // Altitude, bearing and speed are written only when the fix carries them, so their
                // keys may be absent.
                if (lastKnownLocation.hasAltitude()) {
                    jsonObject.put(LocationHelper.decode("0e3e2b", 102), lastKnownLocation.getAltitude());
                }
                if (lastKnownLocation.hasBearing()) {
                    jsonObject.put(LocationHelper.decode("0d5d5e49", 15), lastKnownLocation.getBearing());
                }
                if (lastKnownLocation.hasSpeed()) {
                    jsonObject.put(LocationHelper.decode("1c60766362", 54), lastKnownLocation.getSpeed());
                }
                jsonObject.put(LocationHelper.decode("1b35", 103), lastKnownLocation.getTime());
                long ageMillis = LocationHelper.elapsedMillis(lastKnownLocation);
                // Only non-negative values are written; a negative value leaves this key out.
                if (ageMillis >= 0) {
                    jsonObject.put(LocationHelper.decode("0e0206", 81), ageMillis);
                }
                // The flag key appears only for poor-precision fixes and is never written as 0.
                if (poorPrecision) {
                    jsonObject.put(LocationHelper.decode("02313f3b", 102), 1);
                }
                return jsonObject.toString();
            } catch (JSONException e) {
                LocationHelper.decode("0d313a232e1d15252a24333b202717133f3a27", 115);
                LocationHelper.logError(poorPrecisionProvider, e);
                LocationHelper.decode("0537322f1f143335283b2a33282f", 123);
                LocationHelper.decode("0876625e426d63747c67602f24697c656c38337665737d6032", 52);
                return "";
            }
        }
        // Reached only when no provider is enabled or the provider query failed.
        LocationHelper.decode("1f051a1e180a06102a3c0a1d1504090e06", 82);
        LocationHelper.decode("0876625e426d63747c67602f24697c656c38337665737d6032", 52);
        return "";
    }
}
