package com.pritazo.linkaapikit.module.model;

import com.activeandroid.Model;

/** A lock, stored locally. lock_mac_address is also its serial number on the merchant API. */
public class Linka extends Model {

    public String lock_mac_address = "";

    public String fw_version = "";

    public String latitude = "";

    public String longitude = "";

    public int pac = 0;

    public int batteryPercent = 0;

    public long actuations = 0;

    public double temperature = -100;

    public boolean settings_tamper_siren = false;
}
