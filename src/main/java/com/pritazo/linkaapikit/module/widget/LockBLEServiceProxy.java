package com.pritazo.linkaapikit.module.widget;

import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockKeys;

import lockdevice.LinkaLockDevice;

/** The SDK's link to its locks, addressed by MAC address. Answers arrive on the main thread. */
public class LockBLEServiceProxy {

    /** The link to the locks. There is no BLE stack here, so it is the lock stand-in. */
    public static Transport transport = new LinkaLockDevice();

    public interface Transport {
        void connect(String mac, ConnectCallback callback);

        void writeKey(String mac, int slot, byte[] key, AckCallback callback);

        void disconnect(String mac, Runnable done);
    }

    public interface ConnectCallback {
        /** firmwareVersion is null when the lock could not be connected. */
        void onConnected(String firmwareVersion);
    }

    public interface AckCallback {
        void onAck(boolean ok);
    }

    public void connect(String mac, ConnectCallback callback) {
        transport.connect(mac, callback);
    }

    public void writeKey(String mac, int slot, LockKeys.Key key, AckCallback callback) {
        transport.writeKey(mac, slot, key.bytes, callback);
    }

    public void disconnect(String mac, Runnable done) {
        transport.disconnect(mac, done);
    }
}
