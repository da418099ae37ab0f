/*
 * Gson target for the answers to lock calls: a status and a data object with registration and
 * revocation flags plus eight key strings, four plain and four v2-prefixed. Fields missing from
 * the JSON leave the booleans false and the strings null.
 */
package com.pritazo.linkaapikit.module.api;

/** Answer of the lock calls: {"status":"success","data":{...}}. */
public class LinkaMerchantlockAPIServiceResponse {

    public String status;
    public Data data;

    public static class Data {
        public boolean is_key_registered;
        public boolean is_key_revoked;

        public String access_key_admin;
        public String access_key_user;
        public String access_key_admin_2;
        public String access_key_user_2;

        public String v2_access_key_admin;
        public String v2_access_key_user;
        public String v2_access_key_admin_2;
        public String v2_access_key_user_2;
    }
}
