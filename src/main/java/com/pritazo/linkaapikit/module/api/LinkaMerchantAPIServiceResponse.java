/*
 * Gson target for the token answer. withToken reads data.access_token and treats a null data or
 * token as a failure.
 */
package com.pritazo.linkaapikit.module.api;

/** fetch_access_token answer: {"status":"success","data":{"access_token":"..."}}. */
public class LinkaMerchantAPIServiceResponse {

    public String status;
    public Data data;

    public static class Data {
        public String access_token;
    }
}
