/*
 * Callbacks the host app implements to supply merchant keys, the button setting, device id and
 * location.
 */
package com.pritazo.linkaapikit.module.api;

import android.location.Location;

public interface LinkaMerchantAPIProtocol {
    String LinkaMerchantAPI_getAPIKey();
    String LinkaMerchantAPI_getSecretKey();
    boolean LinkaMerchantAPI_getIsButtonUsed();
    String getSecureAndroidId();
    Location getLastKnownLocation();
}
