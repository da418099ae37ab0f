/*
 * Records lock events as stored ActiveAndroid rows and sends each one to the merchant API.
 * saveLinkaMerchantActivity reads the device's last known location, stores it on the Linka and
 * saves the Linka, then hands off to postActivity. postActivity copies the lock's state, sets a
 * message and alarm flag from the ActivityType, saves the row, posts LINKA_ACTIVITY_ON_CHANGE on
 * the default EventBus and submits the row. removeAllActivitiesForLinka deletes the rows matched
 * by linka_id.
 */
package com.pritazo.linkaapikit.module.model;

import android.location.Location;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.pritazo.linkaapikit.module.api.LinkaMerchantlockAPIServiceResponse;

import de.greenrobot.event.EventBus;

import java.io.Serializable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 This is a module for handling Linka Activities.
 <p>
 Activities are built from the lock's current state and posted to the merchant API.
 </p>
 */

public class LinkaMerchantActivity extends Model implements Serializable {


    /**
     * Posted as a bare string event after each new row is saved, so subscribers can react to the
     * change.
     */
    public static final String LINKA_ACTIVITY_ON_CHANGE = "LINKA_ACTIVITY_ON_CHANGE";

    /**
     * postActivity stores the numeric code, not the ordinal, in linka_activity_status and compares
     * on it.
     */
    public enum ActivityType {
        isUnknown(0),
        isConnected(1),
        isDisconnected(2),
        isRenamed(3),
        isLocked(4),
        isUnlocked(5),
        isBatteryLow(6),
        isBatteryCriticallyLow(7),
        isTamperAlert(8),
        isSystem(9),
        isOutOfRange(10),isBackInRange(11),
        isStalled(12);
        private int code;

        ActivityType(int c) {
            this.code = c;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Holds the Linka row id; removeAllActivitiesForLinka deletes by this column.
     */
    public long linka_id = 0;

    public String linka_uuid = "";

    public String lock_serial_no = "";

    public String platform = "Android";

    public String os_version = "";

    public String fw_version = "";

    public String api_version = "";

    public int pac = 0;

    public long actuations = 0;

    public double temperature = -100;

    public int battery_percent = 0;

    public int linka_activity_status = 0;

    public String msg_desc = "";

    /**
     * Latitude and longitude are kept as text; an empty string means no location fix.
     */
    public String latitude = "";

    public String longitude = "";

    /**
     * postActivity sets this for the event types that call for an alert.
     */
    public boolean alarm = false;


    /**
     * Builds, saves and submits one activity. A latitude and longitude pair of exact zeros is
     * treated as no fix. The returned flag starts true, and the asynchronous API call does not
     * change it.
     */
    static boolean postActivity(Linka linka,ActivityType type, Double latitude, Double longitude) {

        Boolean success = true;
        LinkaMerchantActivity activity = new LinkaMerchantActivity();


        activity.linka_id = linka.getId();
        activity.lock_serial_no = linka.lock_mac_address;
        activity.linka_uuid = LinkaAPIServiceConfig.getSecureAndroidId();
        activity.os_version = android.os.Build.VERSION.RELEASE;
        activity.fw_version = linka.fw_version;
        activity.api_version = "1.4";

        activity.pac = linka.pac;
        activity.actuations = linka.actuations;
        activity.temperature = linka.temperature;
        activity.battery_percent = linka.batteryPercent;

        // Types without a branch here (unknown, connected, disconnected, renamed, system) keep an
        // empty description. Battery messages embed the percent, so 15 gives "Battery low at 15%".
        String msg_desc = "";
        int i_type = type.getCode();
        if (i_type == ActivityType.isLocked.getCode()) {
            msg_desc = "Locked";
        } else if (i_type == ActivityType.isUnlocked.getCode()) {
            msg_desc = "Unlocked";
        } else if (i_type == ActivityType.isBatteryLow.getCode()) {
            msg_desc = "Battery low at " + activity.battery_percent + "%";
        } else if (i_type == ActivityType.isBatteryCriticallyLow.getCode()) {
            msg_desc = "Battery critically low at " + activity.battery_percent + "%";
        } else if (i_type == ActivityType.isTamperAlert.getCode()) {
            msg_desc = "Tamper Alert";
        } else if (i_type == ActivityType.isBackInRange.getCode()) {
            msg_desc = "Back in Range";
        } else if (i_type == ActivityType.isOutOfRange.getCode()) {
            msg_desc = "Out of Range";
        } else if (i_type == ActivityType.isStalled.getCode()) {
            msg_desc = "Stalled";
        }
        activity.msg_desc = msg_desc;



        if (latitude == 0 && longitude == 0) {
            activity.latitude = "";
            activity.longitude = "";
        } else {
            activity.latitude = "" + latitude;
            activity.longitude = "" + longitude;
        }


        activity.linka_activity_status = type.getCode();
        // Tamper raises the alarm only when the lock's tamper siren setting is on; battery low,
        // critically low, out of range, back in range and stalled always raise it.
        if (type == ActivityType.isTamperAlert && linka.settings_tamper_siren == true) {
            activity.alarm = true;
        }
        if (type == ActivityType.isBatteryLow) {
            activity.alarm = true;
        }
        if (type == ActivityType.isBatteryCriticallyLow) {
            activity.alarm = true;
        }
        if (type == ActivityType.isBackInRange) {
            activity.alarm = true;
        }
        if (type == ActivityType.isOutOfRange) {
            activity.alarm = true;
        }
        if (type == ActivityType.isStalled) {
            activity.alarm = true;
        }

        // The row is stored before the change event goes out.
        activity.save();

        EventBus.getDefault().post(LINKA_ACTIVITY_ON_CHANGE);
        // Both callbacks ignore the outcome, so the local row stays whether or not the server
        // accepts it.
        LinkaMerchantAPIServiceImpl.merchant_activities(activity, new Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {}
            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {}
        });

        return success;
    }


    /**
     * Deletes every stored activity whose linka_id matches this lock's id, then returns true.
     */
    public static boolean removeAllActivitiesForLinka(Linka linka) {
        Boolean success = true;

        new Delete().from(LinkaMerchantActivity.class).where("linka_id = ?", linka.getId()).execute();

        return success;
    }


     public static boolean saveLinkaMerchantActivity(Linka linka, ActivityType type) {
        Boolean success = true;


        /* BEGIN - just in time GPS capture */
        double latitude = 0;
        double longitude = 0;
        // With no location both values stay 0, so the lock's coordinates become empty strings. A
        // fix at 51.5, -0.1 is stored as "51.5" and "-0.1".
        Location location = LinkaAPIServiceConfig.getLastKnownLocation();

        if(location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        if (latitude == 0 && longitude == 0) {
            linka.latitude = "";
            linka.longitude = "";
        } else {
            linka.latitude = "" + latitude;
            linka.longitude = "" + longitude;
        }
        // The Linka is saved with its new coordinates before the activity is built from it.
        linka.save();
        /* END - just in time GPS capture */

        success = LinkaMerchantActivity.postActivity(linka,type, latitude, longitude );

        return success;
    }

}
