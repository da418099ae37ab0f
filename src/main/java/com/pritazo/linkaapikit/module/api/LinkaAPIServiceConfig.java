/*
 * Holds process-wide static state for the lock kit: the application context and the host app's
 * protocol object, which supplies the device id and last location. initialize must run once at
 * startup. It sets up preferences, deletes and rebuilds the local database, readies the BLE and
 * lock helpers, and only then touches the merchant service manager.
 */
package com.pritazo.linkaapikit.module.api;

import android.content.Context;
import android.location.Location;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.pritazo.linkaapikit.module.helpers.BLEHelpers;
import com.pritazo.linkaapikit.module.helpers.LogHelper;
import com.pritazo.linkaapikit.module.model.Linka;
import com.pritazo.linkaapikit.module.model.LinkaMerchantActivity;
import com.pritazo.linkaapikit.module.widget.LocksController;
import com.pixplicity.easyprefs.library.Prefs;

public class LinkaAPIServiceConfig {

    public static final boolean isDebug = true;

    public static LinkaMerchantAPIProtocol apiProtocol;

    /**
     * Set by initialize and null until then.
     */
    public static Context applicationContext;

    public static final String URL = "https://app.lockservice.example";

    public static LinkaMerchantAPIProtocol getAPIProtocol() {
        return apiProtocol;
    }

    public static Context getApplicationContext () {
        return applicationContext;
    }


    /**
     * Must be called before getSecureAndroidId or getLastKnownLocation, because both dereference
     * apiProtocol with no null check.
     */
    public static void setAPIProtocol( LinkaMerchantAPIProtocol protocol ) {
        apiProtocol = protocol;
    }


    public static String getSecureAndroidId() {
        return getAPIProtocol().getSecureAndroidId();
    }

    public static Location getLastKnownLocation() {
        return getAPIProtocol().getLastKnownLocation();
    }

    public static void initialize ( Context context ) {
        applicationContext = context;

        // easyprefs
        new Prefs.Builder()
                .setContext( applicationContext )
                .setMode( Context.MODE_PRIVATE)
                .setPrefsName( applicationContext.getPackageName() )
                .setUseDefaultSharedPreference( true )
                .build();

        // DATABASE ----------

        // the local database is recreated from scratch on every start
        applicationContext.deleteDatabase( "Linka.db");

        // The schema comes from version 11 and these two model classes, and the file was just
        // deleted, so the tables start empty rather than being migrated.
        Configuration configuration = new Configuration.Builder( applicationContext )
                .setDatabaseName( "Linka.db" )
                .setDatabaseVersion( 11 )
                .setModelClasses(Linka.class, LinkaMerchantActivity.class )
                .create();

        ActiveAndroid.initialize( configuration );

        BLEHelpers.initialize( applicationContext );
        LocksController.init( applicationContext );

        // Runs last, after the database and helpers are ready, and its returned instance is
        // discarded.
        LinkaAPIServiceManager.getInstanceMerchant();
    }

    // log function with tags
    public static void log ( String str ) {
        // Always logs at error level under one fixed tag, whatever isDebug holds.
        LogHelper.e( "LinkaAPIService", str );
    }

}
