// Stand-in for the Linka lock hardware behind the lock SDK's LockBLEServiceProxy, which can't be
// had here (no lock, no BLE stack): it is the proxy's default transport
// (LockBLEServiceProxy.transport), so the SDK reaches it with no setup. Every MAC address is a
// lock in range with two key slots, kept per MAC for the life of this object. Like a BLE lock it
// answers later, on the main looper: connect reports the firmware version, each key write is
// acknowledged (false when not connected or the slot does not exist), disconnect then calls back.
package lockdevice;

import android.os.Handler;
import android.os.Looper;

import com.pritazo.linkaapikit.module.widget.LockBLEServiceProxy;

import java.util.HashMap;
import java.util.Map;

public class LinkaLockDevice implements LockBLEServiceProxy.Transport {

    /** Firmware version the locks report; 2.x and later onboard with the v2 origin key. */
    public String firmware = "1.5.0";

    private static class Lock {
        boolean connected;
        final byte[][] slots = new byte[2][];
    }

    private final Map<String, Lock> locks = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void connect(String mac, LockBLEServiceProxy.ConnectCallback callback) {
        Lock lock = locks.get(mac);
        if (lock == null) {
            lock = new Lock();
            locks.put(mac, lock);
        }
        lock.connected = true;
        final String version = firmware;
        handler.post(() -> callback.onConnected(version));
    }

    @Override
    public void writeKey(String mac, int slot, byte[] key, LockBLEServiceProxy.AckCallback callback) {
        Lock lock = locks.get(mac);
        final boolean ok = lock != null && lock.connected && slot >= 0 && slot < lock.slots.length;
        if (ok) {
            lock.slots[slot] = key.clone();
        }
        handler.post(() -> callback.onAck(ok));
    }

    @Override
    public void disconnect(String mac, Runnable done) {
        Lock lock = locks.get(mac);
        if (lock != null) {
            lock.connected = false;
        }
        handler.post(done);
    }

    /** The key a lock holds in a slot, or null. */
    public byte[] key(String mac, int slot) {
        Lock lock = locks.get(mac);
        return lock == null ? null : lock.slots[slot];
    }
}
