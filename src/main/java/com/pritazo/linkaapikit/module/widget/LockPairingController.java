package com.pritazo.linkaapikit.module.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockKeys;
import com.pritazo.linkaapikit.module.helpers.LogHelper;
import com.pritazo.linkaapikit.module.model.Linka;

/** Connects to one lock and writes encryption keys to it, keeping the slots in lockControllerBundle. */
public class LockPairingController {

    public interface ReadyListener {
        void onReady(LockPairingController controller);
    }

    public interface DeinitializeListener {
        void onDeinitialized();
    }

    static final long ACTION_TIMEOUT_MS = 10000;

    public final LockControllerBundle lockControllerBundle = new LockControllerBundle();

    private final Linka linka;
    private final LockBLEServiceProxy proxy;
    private final ReadyListener readyListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Set while a key write awaits the lock's acknowledgement. */
    private Runnable pendingTimeout;

    public LockPairingController(Context context, Linka linka, LockBLEServiceProxy proxy, ReadyListener readyListener) {
        this.linka = linka;
        this.proxy = proxy;
        this.readyListener = readyListener;
    }

    /**
     * Connects and reports ready. The lock's firmware version is stored on the Linka; when
     * onboarding it also sets the bundle's onboarding mode.
     */
    public void initialize(final boolean onboarding) {
        proxy.connect(linka.lock_mac_address, firmware -> {
            if (firmware == null) {
                LogHelper.e("Pairing", "could not connect to " + linka.lock_mac_address);
                return;
            }
            linka.fw_version = firmware;
            if (onboarding) {
                lockControllerBundle.onboardingMode = Integer.parseInt(firmware.split("\\.")[0]) >= 2
                        ? LockControllerBundle.OnboardingMode.V2 : LockControllerBundle.OnboardingMode.V1;
            }
            readyListener.onReady(this);
        });
    }

    /** Drops any pending key write and disconnects; listener may be null. */
    public void deinitialize(final DeinitializeListener listener) {
        cancelTimeout();
        proxy.disconnect(linka.lock_mac_address, () -> {
            if (listener != null) {
                listener.onDeinitialized();
            }
        });
    }

    /**
     * Writes key into the slot the session does not use. The callback gets the lock's answer, or
     * false after ACTION_TIMEOUT_MS. Returns false (and calls nothing) when the write was not
     * started: no key, or another write pending.
     */
    public boolean doAction_SetEncryptionKey(LockKeys.Key key, final LockActions.ActionCallback callback) {
        if (key == null || pendingTimeout != null) {
            return false;
        }
        final Runnable timeout = () -> {
            pendingTimeout = null;
            callback.onComplete(false);
        };
        pendingTimeout = timeout;
        handler.postDelayed(timeout, ACTION_TIMEOUT_MS);
        proxy.writeKey(linka.lock_mac_address, lockControllerBundle.freeSlot(), key, ok -> {
            if (pendingTimeout == timeout) {
                cancelTimeout();
                callback.onComplete(ok);
            }
        });
        return true;
    }

    private void cancelTimeout() {
        if (pendingTimeout != null) {
            handler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
    }
}
