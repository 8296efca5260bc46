/*
 * Declares the one call through which a host app asks for location JSON.
 */
package com.telriren.android.sdk.api;

import android.content.Context;

/**
 * What a host app calls for the device's last known location, as a JSON string ("" when there is
 * none).
 */
public interface LocationInfoSource {
    String getLastLocationJson(Context context, int clientType);
}
