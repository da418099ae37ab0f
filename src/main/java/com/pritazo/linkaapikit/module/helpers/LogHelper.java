/*
 * Filters log calls by the static level: e logs at ERROR, INFO and DEBUG, i logs at INFO and
 * DEBUG, d logs only at DEBUG, and NONE silences all three. Tags get the "LK-" prefix; d and i
 * write at Android info priority, e at error priority.
 */
package com.pritazo.linkaapikit.module.helpers;

import android.util.Log;

public class LogHelper {

    public String prefix;
    public String suffix;

    /**
     * Shared by every call, so changing it affects all later calls.
     */
    public static LogHelper.LogLevel logLevel = LogHelper.LogLevel.DEBUG;

    public enum LogLevel {
        NONE,
        ERROR,
        INFO,
        DEBUG
    }

    public static void d(String prefix, String suffix) {
        switch (logLevel) {
            case DEBUG:
                Log.i("LK-"+prefix, suffix);
                LogHelper logHelper = new LogHelper();
                logHelper.prefix = prefix;
                logHelper.suffix = suffix;
         }
    }

    public static void i(String prefix, String suffix) {
        switch (logLevel) {
            case INFO:
            case DEBUG:
                Log.i("LK-"+prefix, suffix);
                LogHelper logHelper = new LogHelper();
                logHelper.prefix = prefix;
                logHelper.suffix = suffix;
        }
    }

    public static void e(String prefix, String suffix) {
        switch (logLevel) {
            case ERROR:
            case INFO:
            case DEBUG:
                Log.e("LK-"+prefix, suffix);
                LogHelper logHelper = new LogHelper();
                logHelper.prefix = prefix;
                logHelper.suffix = suffix;
        }
    }
}
