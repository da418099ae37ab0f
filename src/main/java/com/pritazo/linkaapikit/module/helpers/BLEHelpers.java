package com.pritazo.linkaapikit.module.helpers;

import android.content.Context;

public class BLEHelpers {

    /** Nothing to prepare: locks are reached through LockBLEServiceProxy.transport. */
    public static void initialize(Context context) {
    }
}
