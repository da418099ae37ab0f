/*
 * Defines the single-boolean completion callback through which doAction_SetEncryptionKey reports
 * its result.
 */
package com.pritazo.linkaapikit.module.widget;

public class LockActions {

    public interface ActionCallback {
        void onComplete(boolean success);
    }
}
