/*
 * Obtains a lock's merchant access keys, either by reusing keys the server already holds or by
 * onboarding the lock and writing new master keys to it. createAccessKey fetches the lock record,
 * and bondLock is used if the server answers 507. A registered, unrevoked key is built straight
 * from the response; otherwise obtainFromMasterKey requests master and origin keys, opens a
 * LockPairingController, and hands over to setEncryptionKeys. setEncryptionKeys writes the first
 * master key, registers both keys, then writes the second. Failures report a null key with
 * finished true and a status code: -1 for transport errors, an HTTP code, or 600 to 607.
 */
package com.pritazo.linkaapikit.module.model;

import android.content.Context;
import android.os.Handler;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockKeys;
import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.pritazo.linkaapikit.module.api.LinkaAPIServiceResponse;
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.pritazo.linkaapikit.module.api.LinkaMerchantlockAPIServiceResponse;
import com.pritazo.linkaapikit.module.widget.LockPairingController;
import com.pritazo.linkaapikit.module.widget.LocksController;
import com.pritazo.linkaapikit.module.widget.LockActions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LinkaMerchantlock {

    /**
     * The key is null on every failure path. statusCode is 0 on success, -1 when the call itself
     * failed, an HTTP code when the response check failed, or 600 to 607 for the stage of
     * onboarding that failed.
     */
    public interface KeyObtainCallback {
        public void onObtain(LinkaMerchantlockAccessKey key, boolean success, boolean finished, int statusCode);
    }
    /**
     * Each field starts as "", so a value the server leaves out reads as an empty string rather
     * than null. Only obtainFromMasterKey fills the master and origin fields;
     * makeLinkaMerchantlockAccessKey never sets them.
     */
    public static class LinkaMerchantlockAccessKey {
        String masterKey = "";
        String masterKey2 = "";
        String originKey = "";
        String originKeyV2 = "";

        String adminKey = "";
        String userKey = "";

        String adminKey2 = "";
        String userKey2 = "";

        String v2AdminKey = "";
        String v2UserKey = "";

        String v2AdminKey2 = "";
        String v2UserKey2 = "";

        /**
         * Copies each non-null server field onto a fresh key. A null field keeps its "" default,
         * so partial server data still gives a usable object.
         */
        public static LinkaMerchantlockAccessKey makeLinkaMerchantlockAccessKey(LinkaMerchantlockAPIServiceResponse.Data from) {
            LinkaMerchantlockAccessKey ret = new LinkaMerchantlockAccessKey();

            if (from.access_key_admin != null) {
                ret.adminKey = from.access_key_admin;
            }
            if (from.access_key_user != null) {
                ret.userKey = from.access_key_user;
            }
            if (from.access_key_admin_2 != null) {
                ret.adminKey2 = from.access_key_admin_2;
            }
            if (from.access_key_user_2 != null) {
                ret.userKey2 = from.access_key_user_2;
            }
            if (from.v2_access_key_admin != null) {
                ret.v2AdminKey = from.v2_access_key_admin;
            }
            if (from.v2_access_key_user != null) {
                ret.v2UserKey = from.v2_access_key_user;
            }
            if (from.v2_access_key_admin_2 != null) {
                ret.v2AdminKey2 = from.v2_access_key_admin_2;
            }
            if (from.v2_access_key_user_2 != null) {
                ret.v2UserKey2 = from.v2_access_key_user_2;
            }
            return ret;
        }

        /**
         * These are the only getters shown; the other fields are read directly from inside this
         * package.
         */
        public String getAdminKey_2() {
            return adminKey2;
        }

        public String getV2_AdminKey_2() {
            return v2AdminKey2;
        }
    }

    /**
     * Sends both master keys to the server and builds the result from the returned data. Inside
     * onResponse, the new local key shadows the key parameter. A failed check reports the HTTP
     * code, and a transport failure reports -1.
     */
    static void registerKeys(Context ctx, Linka linka, LinkaMerchantlockAccessKey key, KeyObtainCallback callback) {
        LinkaMerchantAPIServiceImpl.register_new_lock_keys(linka, key.masterKey, key.masterKey2, new Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {
                if (LinkaMerchantAPIServiceImpl.check(response, false, ctx)) {
                    // Assumes body() and its data are non-null whenever check passes.
                    LinkaMerchantlockAccessKey key = LinkaMerchantlockAccessKey.makeLinkaMerchantlockAccessKey(response.body().data);
                    callback.onObtain(key, true, true, 0);
                } else {
                    callback.onObtain(null, false, true, response.code());
                }
            }

            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                callback.onObtain(null, false, true, -1);
            }
        });
    }

    /**
     * Requests fresh master and origin keys, then pairs over the shared BLE service proxy from
     * LocksController. A failed check reports 600, not the HTTP code.
     */
    static void obtainFromMasterKey(Context ctx, Linka linka, KeyObtainCallback callback) {
        LinkaMerchantAPIServiceImpl.gen_master_key(linka, new Callback<LinkaAPIServiceResponse.GenMasterKeyResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.GenMasterKeyResponse> call, Response<LinkaAPIServiceResponse.GenMasterKeyResponse> response) {
                if (LinkaMerchantAPIServiceImpl.check(response, false, ctx)) {
                    LinkaMerchantlockAccessKey key = new LinkaMerchantlockAccessKey();
                    LinkaAPIServiceResponse.GenMasterKeyResponse r = response.body();
                    key.masterKey = r.data.access_key_master;
                    key.masterKey2 = r.data.access_key_master_2;
                    key.originKey = r.data.access_key_origin;
                    key.originKeyV2 = r.data.access_key_origin_v2;

                    if (key != null) {
                        // Set the enc keys now
                        LockPairingController controller = new LockPairingController(ctx, linka, LocksController.getInstance().lockBLEServiceProxy, new LockPairingController.ReadyListener() {
                            @Override
                            public void onReady(final LockPairingController controller) {
                                // We are ready to do pairing!
                                (new Handler()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setEncryptionKeys(ctx, controller, linka, callback, key);
                                    }
                                }, 1500);
                            }
                        });
                        // initialize(true) starts the controller, and onReady then runs on its own
                        // schedule. setEncryptionKeys is posted 1500 ms after onReady rather than
                        // called directly. The Handler binds to the looper of the thread that runs
                        // onReady.
                        controller.initialize(true);
                    }
                } else {
                    callback.onObtain(null, false, true, 600);
                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.GenMasterKeyResponse> call, Throwable t) {
                callback.onObtain(null, false, true, -1);
            }
        });
    }

    /**
     * Static and shared by every call, so these flags describe only the most recent
     * setEncryptionKeys run. pairingPending marks a first key write in progress, and timedOut
     * tells its completion callback to do nothing.
     */
    static boolean pairingPending = false;
    static boolean timedOut = false;

    /**
     * Writes two master keys in order, with the server registration between the writes. newKeys[0]
     * goes first and is stored in the secondary slot; newKeys[1] goes second and is stored in the
     * primary slot.
     */
    static void setEncryptionKeys(Context ctx, LockPairingController controller, Linka linka, KeyObtainCallback callback, LinkaMerchantlockAccessKey key) {
        final String[] newKeys = new String[2];
        newKeys[0] = key.masterKey2;
        newKeys[1] = key.masterKey;
        if (controller != null) {
            // Installs the origin keys as onboarding keys and keeps the bundle's current
            // onboardingMode. This happens before the slot check below reads keySlots.
            controller.lockControllerBundle.setOnboardingKeys(key.originKey, key.originKeyV2, controller.lockControllerBundle.onboardingMode);
            // Picks the write order. If secondarySlot() is 0, newKeys becomes {masterKey,
            // masterKey2}. Otherwise it stays {masterKey2, masterKey}.
            if (controller.lockControllerBundle.keySlots.secondarySlot() == 0) {
                newKeys[0] = key.masterKey;
                newKeys[1] = key.masterKey2;
            }
        }
        // Both flags are reset here, so a timeout left over from an earlier run cannot block this
        // run's completion.
        pairingPending = true;
        timedOut = false;
        // If the first write has not completed within 24 s, the watchdog deinitializes the
        // controller and reports 601. Because timedOut is set, a completion arriving afterwards is
        // dropped and no second callback follows.
        final Handler watchdog = new Handler();
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (pairingPending) {
                    timedOut = true;
                    controller.deinitialize(null);
                    callback.onObtain(null, false, true, 601);
                }
            }
        };
        watchdog.postDelayed(timeout, 24000L);
        // Only this first write is guarded by the watchdog. Its boolean result is not checked,
        // unlike the second write.
        controller.doAction_SetEncryptionKey(LockKeys.parseKey(newKeys[0]), new LockActions.ActionCallback() {
            @Override
            public void onComplete(boolean success) {
                if (!timedOut) {
                    // Clearing pairingPending and removing the watchdog here stop it from firing
                    // later, into this run or a later one. Only the first key write is covered by
                    // the timeout; the registration and the second write are not.
                    pairingPending = false;
                    watchdog.removeCallbacks(timeout);
                    if (success) {
                        registerKeys(ctx, linka, key, new KeyObtainCallback() {
                            @Override
                            public void onObtain(LinkaMerchantlockAccessKey newKey, boolean obtained, boolean finished, int statusCode) {
                                // Failure is detected from a null key rather than the obtained
                                // flag; registerKeys gives null on both of its failure paths,
                                // reported here as 604.
                                if (newKey == null) {
                                    controller.deinitialize(null);
                                    callback.onObtain(null, false, true, 604);
                                } else {
                                    // The slot indices are read before any setKey call, so both
                                    // writes use the slot layout as it was after the first key
                                    // reached the lock.
                                    final int idx1 = controller.lockControllerBundle.keySlots.primarySlot();
                                    final int idx2 = controller.lockControllerBundle.keySlots.secondarySlot();
                                    // Records the first key in the bundle at the secondary slot
                                    // with admin privilege before the second write begins.
                                    controller.lockControllerBundle.setKey(LockKeys.parseKey(newKeys[0]), idx2, LockKeys.Privilege.PRIV_ADMIN);
                                    // A false return here ends onboarding at once with 606; no
                                    // completion callback is awaited.
                                    if (controller.doAction_SetEncryptionKey(LockKeys.parseKey(newKeys[1]), new LockActions.ActionCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            if (success) {
                                                // Records the second key at the primary slot,
                                                // mirroring the slot order of the first write.
                                                controller.lockControllerBundle.setKey(LockKeys.parseKey(newKeys[1]), idx1, LockKeys.Privilege.PRIV_ADMIN);
                                                // The success callback waits until the controller
                                                // reports it is deinitialized, so the caller gets
                                                // the key only after pairing has been torn down. The
                                                // obtained flag from registerKeys is passed through.
                                                controller.deinitialize(new LockPairingController.DeinitializeListener() {
                                                    @Override
                                                    public void onDeinitialized() {
                                                        callback.onObtain(newKey, obtained, true, 0);
                                                    }
                                                });
                                            } else {
                                                // The second write failed after the server already
                                                // holds the new keys; this reports 605.
                                                controller.deinitialize(null);
                                                callback.onObtain(null, false, true, 605);
                                            }
                                        }
                                    }) == false) {
                                        controller.deinitialize(null);
                                        callback.onObtain(null, false, true, 606);
                                    }
                                }
                            }
                        });
                    } else {
                        // The first write failed, so nothing was registered; this reports 607.
                        controller.deinitialize(null);
                        callback.onObtain(null, false, true, 607);
                    }
                }
            }
        });
    }

    /**
     * Used after fetch_lock returns 507. It repeats the registered-and-not-revoked test on the
     * bond response and falls back to master key onboarding the same way.
     */
    static void bondLock(Linka linka, KeyObtainCallback callback) {
        LinkaMerchantAPIServiceImpl.bond_lock(linka, new Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                callback.onObtain(null, false, true, -1);
            }

            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {
                // If no valid key is registered yet, generate a master key
                // and onboard the lock
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    LinkaMerchantlockAPIServiceResponse r = response.body();
                    if (r != null && r.data != null && r.data.is_key_registered && !r.data.is_key_revoked) {
                        LinkaMerchantlockAccessKey key = LinkaMerchantlockAccessKey.makeLinkaMerchantlockAccessKey(r.data);
                        callback.onObtain(key, true, true, 0);
                    } else {
                        // No Context reaches this method, so onboarding uses the application
                        // context from LinkaAPIServiceConfig.
                        obtainFromMasterKey(LinkaAPIServiceConfig.getApplicationContext(), linka, callback);
                    }
                } else {
                    // A failed check here reports the raw HTTP code, with no special case for 507.
                    callback.onObtain(null, false, true, response.code());
                }
            }
        });
    }

    /**
     * Public entry point. Each outcome reaches the callback through bondLock, obtainFromMasterKey
     * or a direct onObtain call.
     */
    public static void createAccessKey(Linka linka, KeyObtainCallback callback) {
        LinkaMerchantAPIServiceImpl.fetch_lock(linka, new Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                callback.onObtain(null, false, true, -1);
            }

            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {

                // If no valid key is registered yet, generate a master key
                // and onboard the lock
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    LinkaMerchantlockAPIServiceResponse r = response.body();
                    // The key is reused only when the server says it is registered and not
                    // revoked. Any missing body or data sends the lock through onboarding instead.
                    if (r != null && r.data != null && r.data.is_key_registered && !r.data.is_key_revoked) {

                        LinkaMerchantlockAccessKey key = LinkaMerchantlockAccessKey.makeLinkaMerchantlockAccessKey(r.data);
                        callback.onObtain(key, true, true, 0);
                    } else {
                        obtainFromMasterKey(LinkaAPIServiceConfig.getApplicationContext(), linka, callback);
                    }
                } else if (response != null && response.code() == 507) {
                    // Key not registered on the server - bond the lock.
                    bondLock(linka, callback);
                } else if (response != null) {
                    // Other failed responses pass their HTTP code through. The null branch below
                    // reports -1, the same code as a transport failure.
                    callback.onObtain(null, false, true, response.code());
                } else {
                    callback.onObtain(null, false, true, -1);
                }
            }
        });
    }
}
