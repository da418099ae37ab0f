/*
 * Keeps one process-wide LocksController that holds a LockBLEServiceProxy. init must run before
 * getInstance, which otherwise returns null.
 */
package com.pritazo.linkaapikit.module.widget;

import android.content.Context;

public class LocksController {

    private static LocksController instance;

    public final LockBLEServiceProxy lockBLEServiceProxy = new LockBLEServiceProxy();

    /** The proxy needs no context: it reaches locks through LockBLEServiceProxy.transport. */
    public static void init(Context context) {
        // Repeated init calls keep the first instance, and the context is not used.
        if (instance == null) {
            instance = new LocksController();
        }
    }

    public static LocksController getInstance() {
        return instance;
    }
}
