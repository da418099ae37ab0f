package com.pritazo.linkaapikit.module.api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit merchant service once. The base URL is LinkaAPIServiceConfig.URL unless the
 * system property "linka.api.url" is set (tests point it at a local server); it is read on the
 * first call only.
 */
public class LinkaAPIServiceManager {

    private static LinkaMerchantAPIService merchantService;

    static LinkaMerchantAPIService getInstanceMerchant() {
        if (merchantService == null) {
            Handler main = new Handler(Looper.getMainLooper());
            merchantService = new Retrofit.Builder()
                    .baseUrl(System.getProperty("linka.api.url", LinkaAPIServiceConfig.URL))
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks run on the main thread: the model classes create Handlers in them.
                    .callbackExecutor(main::post)
                    .build()
                    .create(LinkaMerchantAPIService.class);
        }
        return merchantService;
    }
}
