/*
 * Each public method builds a TokenCall lambda that names one LinkaMerchantAPIService method and
 * hands it, with the caller's callback, to withToken. withToken decides whether a token request
 * must go out first. The token is static and shared by every method, so the first successful fetch
 * serves all later calls in the process. Answers, including the token answer, are delivered
 * through the manager's main-thread callback executor.
 */
package com.pritazo.linkaapikit.module.api;

import android.content.Context;

import com.pritazo.linkaapikit.module.model.Linka;
import com.pritazo.linkaapikit.module.model.LinkaMerchantActivity;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Static wrappers over LinkaMerchantAPIService. Each call first gets the access token (fetched
 * once with the protocol's key pair, then cached) and sends the lock's MAC address as
 * lock_serial_no.
 */
public class LinkaMerchantAPIServiceImpl {

    /**
     * Null until a token answer carries an access_token. It is assigned only there, never cleared
     * in this class, and reused by every call after that.
     */
    private static String accessToken;

    /**
     * Builds the real service call from a token, so withToken can put it off until a token exists.
     */
    private interface TokenCall<T> {
        Call<T> make(String accessToken);
    }

    /**
     * Makes the call with the token. A failed token request reaches the callback as is (its
     * error response or failure), with a null Call since the call itself was never made.
     */
    private static <T> void withToken(final Callback<T> callback, final TokenCall<T> tokenCall) {
        // With a cached token the call goes out at once, and no token request is made.
        if (accessToken != null) {
            tokenCall.make(accessToken).enqueue(callback);
            return;
        }
        // The key pair comes from the configured protocol object and is read only when a token
        // must be fetched.
        LinkaMerchantAPIProtocol protocol = LinkaAPIServiceConfig.getAPIProtocol();
        LinkaAPIServiceManager.getInstanceMerchant()
                .fetch_access_token(protocol.LinkaMerchantAPI_getAPIKey(), protocol.LinkaMerchantAPI_getSecretKey())
                .enqueue(new Callback<LinkaMerchantAPIServiceResponse>() {
                    @Override
                    public void onResponse(Call<LinkaMerchantAPIServiceResponse> call, Response<LinkaMerchantAPIServiceResponse> response) {
                        // The token is accepted only from a 2xx answer that has a body, a data
                        // object and a non-null access_token. For example, a 200 with data null
                        // falls through to the IOException branch.
                        if (check(response, false, null) && response.body().data != null && response.body().data.access_token != null) {
                            accessToken = response.body().data.access_token;
                            tokenCall.make(accessToken).enqueue(callback);
                        } else if (!response.isSuccessful()) {
                            // A non-2xx token answer is rewrapped as an error Response of the
                            // caller's type, with the same error body and raw response, so the
                            // caller sees the HTTP code of the token request.
                            callback.onResponse(null, Response.<T>error(response.errorBody(), response.raw()));
                        } else {
                            // A 2xx answer that lacks a body, data or access_token ends up here.
                            callback.onFailure(null, new IOException("no access token in the answer"));
                        }
                    }

                    @Override
                    public void onFailure(Call<LinkaMerchantAPIServiceResponse> call, Throwable t) {
                        // A network failure of the token request, passed on unchanged.
                        callback.onFailure(null, t);
                    }
                });
    }

    /** True for a 2xx answer with a body. The callers pass showError false, so nothing is shown. */
    public static boolean check(Response<?> response, boolean showError, Context ctx) {
        // A null response counts as failed, so callers can pass one without a guard.
        return response != null && response.isSuccessful() && response.body() != null;
    }

    public static void fetch_lock(final Linka linka, Callback<LinkaMerchantlockAPIServiceResponse> callback) {
        // linka.lock_mac_address is read when the lambda runs, which is after any token fetch, not
        // when fetch_lock is called.
        withToken(callback, token -> LinkaAPIServiceManager.getInstanceMerchant().fetch_lock(token, linka.lock_mac_address));
    }

    public static void bond_lock(final Linka linka, Callback<LinkaMerchantlockAPIServiceResponse> callback) {
        withToken(callback, token -> LinkaAPIServiceManager.getInstanceMerchant().bond_lock(token, linka.lock_mac_address));
    }

    public static void gen_master_key(final Linka linka, Callback<LinkaAPIServiceResponse.GenMasterKeyResponse> callback) {
        withToken(callback, token -> LinkaAPIServiceManager.getInstanceMerchant().gen_master_key(token, linka.lock_mac_address));
    }

    public static void register_new_lock_keys(final Linka linka, final String masterKey, final String masterKey2,
                                              Callback<LinkaMerchantlockAPIServiceResponse> callback) {
        // masterKey and masterKey2 are passed on as given; nothing here checks their length or
        // format.
        withToken(callback, token -> LinkaAPIServiceManager.getInstanceMerchant()
                .register_new_lock_keys(token, linka.lock_mac_address, masterKey, masterKey2));
    }

    public static void merchant_activities(final LinkaMerchantActivity a, Callback<LinkaMerchantlockAPIServiceResponse> callback) {
        // The arguments are positional, so their order must match the service method's parameter
        // order.
        withToken(callback, token -> LinkaAPIServiceManager.getInstanceMerchant().merchant_activities(token,
                a.lock_serial_no, a.linka_uuid, a.platform, a.os_version, a.fw_version, a.api_version,
                a.pac, a.actuations, a.temperature, a.battery_percent, a.msg_desc, a.latitude, a.longitude,
                a.linka_activity_status));
    }
}
