/*
 * Holds the Gson model for the gen_master_key answer: a status and a data object with two master
 * and two origin key strings. Fields absent from the JSON stay null.
 */
package com.pritazo.linkaapikit.module.api;

public class LinkaAPIServiceResponse {

    /** gen_master_key answer: four keys of 32 hex characters each. */
    public static class GenMasterKeyResponse {
        public String status;
        public Data data;

        public static class Data {
            public String access_key_master;
            public String access_key_master_2;
            public String access_key_origin;
            public String access_key_origin_v2;
        }
    }
}
