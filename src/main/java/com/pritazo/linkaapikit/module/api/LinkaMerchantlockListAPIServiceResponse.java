package com.pritazo.linkaapikit.module.api;

/** fetch_all_locks answer; nothing reads it. */
public class LinkaMerchantlockListAPIServiceResponse {

    public String status;
}
