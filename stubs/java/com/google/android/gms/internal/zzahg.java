// Stand-in for com.google.android.gms.internal.zzahg, an obfuscated internal class of one
// Play-services release that no served artifact has: runOnUiThread runs the work on the main
// thread, at once when already there, else posted to a main-looper Handler.
package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

public final class zzahg {

    private zzahg() {
    }

    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
