/*
 * Declares the merchant REST endpoints as a Retrofit interface. Each method sends its arguments as
 * form-encoded fields in a PUT request and returns a Call that the caller must execute or enqueue.
 * fetch_access_token trades the API and secret keys for a token, and every other endpoint takes
 * that token as its access_token field. The interface is package-private, so only code in this
 * package can build it.
 */
package com.pritazo.linkaapikit.module.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.PUT;

interface LinkaMerchantAPIService {

    @FormUrlEncoded
    @PUT("/api/merchants/fetch_access_token")
    Call<LinkaMerchantAPIServiceResponse>
        fetch_access_token(
            @Field("api_key") String api_key,
            @Field("secret_key") String secret_key
        );

    /**
     * Takes only the token, with no keys or lock serial.
     */
    @FormUrlEncoded
    @PUT("/api/merchants/test_access_token")
    Call<LinkaMerchantAPIServiceResponse>
        test_access_token( @Field("access_token") String access_token);

    /**
     * Replies with a list response type, unlike the single-lock type that the later lock calls
     * share.
     */
    @FormUrlEncoded
    @PUT("/api/merchants/fetch_all_locks")
    Call<LinkaMerchantlockListAPIServiceResponse>
        fetch_all_locks( @Field("access_token") String access_token);

    /**
     * Uses the same update_lock path as update_lock_full but sends only the name and user fields,
     * so battery, position and lock state stay out of the form.
     */
    @FormUrlEncoded
    @PUT("/api/merchants/update_lock")
    Call<LinkaMerchantlockAPIServiceResponse>
        update_lock_information(@Field("access_token") String access_token,
                                @Field("lock_serial_no") String lock_serial_no,
                                @Field("name") String lock_name,
                                @Field("user_id") String user_id,
                                @Field("user_email") String user_email
        );
    /**
     * is_locked goes out as an int, not a boolean, and latitude and longitude are sent as doubles,
     * whereas merchant_activities takes them as strings.
     */
    @FormUrlEncoded
    @PUT("/api/merchants/update_lock")
    Call<LinkaMerchantlockAPIServiceResponse>
        update_lock_full(@Field("access_token") String access_token,
                                @Field("lock_serial_no") String lock_serial_no,
                                @Field("name") String lock_name,
                                @Field("user_id") String user_id,
                                @Field("user_email") String user_email,
                                @Field("lock_battery_percent") int lock_battery_percent,
                                @Field("latitude") double latitude,
                                @Field("longitude") double longitude,
                                @Field("is_locked") int is_locked
        );

    /**
     * Like fetch_lock below, sends just the token and serial number and parses the reply into the
     * single-lock response type.
     */
    @FormUrlEncoded
    @PUT("/api/merchants/bond_lock")
    Call<LinkaMerchantlockAPIServiceResponse>
        bond_lock(@Field("access_token") String access_token,
                          @Field("lock_serial_no") String lock_serial_no);

    @FormUrlEncoded
    @PUT("/api/merchants/fetch_lock")
    Call<LinkaMerchantlockAPIServiceResponse>
        fetch_lock(@Field("access_token") String access_token,
                          @Field("lock_serial_no") String lock_serial_no);

    /**
     * Sends two master access keys for one serial number in a single form.
     */
    @FormUrlEncoded
    @PUT("/api/merchants/register_new_lock_keys")
    Call<LinkaMerchantlockAPIServiceResponse>
        register_new_lock_keys(@Field("access_token") String access_token,
                               @Field("lock_serial_no") String lock_serial_no,
                               @Field("access_key_master") String access_key_master,
                               @Field("access_key_master_2") String access_key_master_2);
    /**
     * Unlike the other lock calls, its reply is parsed into
     * LinkaAPIServiceResponse.GenMasterKeyResponse.
     */
    @FormUrlEncoded
    @PUT("/api/merchants/gen_master_key")
    Call<LinkaAPIServiceResponse.GenMasterKeyResponse>
    gen_master_key(@Field("access_token") String access_token, @Field("lock_serial_no") String lock_serial_no);

    @FormUrlEncoded
    @PUT("/api/merchants/merchant_activities")
    Call<LinkaMerchantlockAPIServiceResponse>
        merchant_activities( @Field("access_token") String access_token,
                             @Field("lock_serial_no") String lock_serial_no,
                             @Field("uuid") String uuid,
                             @Field("platform") String platform,
                             @Field("os_version") String os_version,
                             @Field("fw_version") String fw_version,
                             @Field("api_version") String api_version,
                             @Field("pac") int pac,
                             @Field("actuations") long actuations,
                             @Field("temperature") double temperature,
                             @Field("battery_percent") int battery_percent,
                             @Field("msg_desc") String msg_desc,
                             @Field("latitude") String latitude,
                             @Field("longitude") String longitude,
                             @Field("linka_activity_status") int linka_activity_status );
}
