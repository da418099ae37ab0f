// Stand-in for the vehicle's Bluetooth lock (a device, not a library), which cannot be had here:
// it plugs into Robolectric's Bluetooth shadows (the host) so that the app's own BLE code runs
// unchanged. It advertises to LE scans, accepts GATT connections, offers the lock service with its
// RX and TX characteristics, checks every frame written to RX and answers on TX as the lock does.
package lockdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import gr.cytaza.carsharing.Crc8;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * One car lock. Frames are 18 bytes: CA FE, key id, 3 IV bytes, customer, code, value, year (2),
 * month, day, hour, minute, second, 0, CRC-8 over bytes 3-16; bytes 3-17 are XORed with the key
 * id. Requests: 0x01 key (any key id), 0x02 lock, 0x03 status, 0x04 unlock (current key id only).
 * Replies carry code + 0x10; 0x11 brings the new key id in byte 2, the others the state byte in
 * byte 8. A frame with a bad header, CRC, key id or code gets no reply.
 *
 * State byte: bit 0x01 = locked, bit 0x10 = charging (0x00 unlocked, 0x01 locked, 0x10 unlocked
 * and charging, 0x11 locked and charging).
 *
 * Everything the lock sends back (connection, discovery, write acknowledgement, notification)
 * is posted to the main looper, as a radio would deliver it later, never inside the app's call.
 */
public class CarLock {
    public static final UUID SERVICE_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
    public static final UUID RX_CHAR_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
    public static final UUID TX_CHAR_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int LOCKED = 0x01;
    public static final int CHARGING = 0x10;

    private static final int RSSI = -60;

    private final String address;
    private final BluetoothDevice device;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    private boolean locked = true;
    private boolean charging = false;
    private byte keyId = 0;
    private int acceptedFrames = 0;
    private int rejectedFrames = 0;
    private Link link;

    /**
     * Puts a lock with this Bluetooth address in range of the default adapter: from now on a
     * connectGatt to the address reaches it. Make it inside the test, after Robolectric has set up.
     */
    public CarLock(String address) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
    }

    /**
     * Sends one advertisement to every LE scan running on the default adapter. The scan results
     * are posted to the main looper. A lock that is connected does not advertise.
     *
     * @return how many scans it was sent to
     */
    public int advertise() {
        if (isConnected()) {
            return 0;
        }
        final ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        final List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>(adapter.getLeScanCallbacks());
        for (final BluetoothAdapter.LeScanCallback scan : scans) {
            radio.post(new Runnable() {
                @Override
                public void run() {
                    // A scan stopped in the meantime hears nothing.
                    if (adapter.getLeScanCallbacks().contains(scan)) {
                        scan.onLeScan(device, RSSI, advertisingData());
                    }
                }
            });
        }
        return scans.size();
    }

    /** Drops the link from the lock's side, as when the car moves out of range. */
    public void dropConnection() {
        final Link current = link;
        if (current == null) {
            return;
        }
        radio.post(new Runnable() {
            @Override
            public void run() {
                if (current.connected) {
                    current.shadow.notifyDisconnection(address);
                }
            }
        });
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    /** Sets the lock by hand, as a mechanic would; the lock starts locked. */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isCharging() {
        return charging;
    }

    /** The state byte that replies 0x12, 0x13 and 0x14 carry in byte 8. */
    public int getStateByte() {
        return (locked ? LOCKED : 0) | (charging ? CHARGING : 0);
    }

    /** The key id that lock, status and unlock frames must carry; 0 until a key is handed out. */
    public byte getKeyId() {
        return keyId;
    }

    public boolean isConnected() {
        return link != null && link.connected;
    }

    public int getAcceptedFrames() {
        return acceptedFrames;
    }

    public int getRejectedFrames() {
        return rejectedFrames;
    }

    // Flags (LE general discoverable, no BR/EDR) and the complete list of 128-bit service UUIDs.
    private static byte[] advertisingData() {
        byte[] data = new byte[3 + 2 + 16];
        data[0] = 0x02;
        data[1] = 0x01;
        data[2] = 0x06;
        data[3] = 0x11;
        data[4] = 0x07;
        long lsb = SERVICE_UUID.getLeastSignificantBits();
        long msb = SERVICE_UUID.getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            data[5 + i] = (byte) (lsb >>> (8 * i));
            data[13 + i] = (byte) (msb >>> (8 * i));
        }
        return data;
    }

    // Called by connectGatt before it returns: the lock offers its service and takes the place of
    // the app's callback, so that it sees the app's writes, then accepts the connection.
    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);

        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        link = new Link(gatt, shadow, shadow.getGattCallback(), tx);
        shadow.setGattCallback(link);

        radio.post(new Runnable() {
            @Override
            public void run() {
                if (!shadow.isClosed()) {
                    shadow.notifyConnection(address);
                }
            }
        });
    }

    /**
     * One GATT connection. The shadow calls it in place of the app's callback; it forwards every
     * event to the app through the main looper and handles the frames written to RX.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic tx;
        boolean connected = false;
        boolean notifying = false;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app, BluetoothGattCharacteristic tx) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = app;
            this.tx = tx;
        }

        // A closed BluetoothGatt gets no more callbacks.
        void deliver(final Runnable event) {
            radio.post(new Runnable() {
                @Override
                public void run() {
                    if (!shadow.isClosed()) {
                        event.run();
                    }
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (!connected) {
                notifying = false;
            }
            deliver(new Runnable() {
                @Override
                public void run() {
                    app.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    app.onServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            if (CCCD.equals(descriptor.getUuid()) && descriptor.getCharacteristic() == tx) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            deliver(new Runnable() {
                @Override
                public void run() {
                    app.onDescriptorWrite(g, descriptor, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            if (!connected || !RX_CHAR_UUID.equals(characteristic.getUuid())) {
                return;
            }
            final byte[] reply = receive(characteristic.getValue());
            deliver(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicWrite(g, characteristic, status);
                }
            });
            if (reply != null) {
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        // Only while the app keeps notifications on and the link is up.
                        if (connected && notifying) {
                            tx.setValue(reply);
                            app.onCharacteristicChanged(g, tx, reply);
                        }
                    }
                });
            }
        }
    }

    // Checks one frame written to RX, acts on it and returns the reply, or null for no reply.
    private byte[] receive(byte[] frame) {
        if (frame == null || frame.length != 18 || frame[0] != (byte) 0xCA || frame[1] != (byte) 0xFE) {
            rejectedFrames++;
            return null;
        }
        byte[] plain = xor(frame);
        if (crc(plain) != (plain[17] & 0xFF)) {
            rejectedFrames++;
            return null;
        }
        int code = plain[7];
        if (code < 0x01 || code > 0x04 || (code != 0x01 && plain[2] != keyId)) {
            rejectedFrames++;
            return null;
        }
        acceptedFrames++;
        switch (code) {
            case 0x01:
                keyId = (byte) (random.nextInt(255) + 1);
                return reply(0x11, 0);
            case 0x02:
                locked = true;
                return reply(0x12, getStateByte());
            case 0x03:
                return reply(0x13, getStateByte());
            default:
                locked = false;
                return reply(0x14, getStateByte());
        }
    }

    private byte[] reply(int code, int value) {
        Calendar now = Calendar.getInstance();
        byte[] frame = new byte[18];
        frame[0] = (byte) 0xCA;
        frame[1] = (byte) 0xFE;
        frame[2] = keyId;
        frame[6] = 0x01;
        frame[7] = (byte) code;
        frame[8] = (byte) value;
        frame[9] = (byte) (now.get(Calendar.YEAR) >> 8);
        frame[10] = (byte) now.get(Calendar.YEAR);
        frame[11] = (byte) (now.get(Calendar.MONTH) + 1);
        frame[12] = (byte) now.get(Calendar.DAY_OF_MONTH);
        frame[13] = (byte) now.get(Calendar.HOUR_OF_DAY);
        frame[14] = (byte) now.get(Calendar.MINUTE);
        frame[15] = (byte) now.get(Calendar.SECOND);
        frame[17] = (byte) crc(frame);
        return xor(frame);
    }

    // XOR of bytes 3-17 with the key id in byte 2; it both encrypts and decrypts.
    private static byte[] xor(byte[] frame) {
        byte[] out = frame.clone();
        for (int i = 3; i < out.length; i++) {
            out[i] = (byte) (frame[i] ^ frame[2]);
        }
        return out;
    }

    private static int crc(byte[] frame) {
        int[] data = new int[14];
        for (int i = 3; i <= 16; i++) {
            data[i - 3] = frame[i];
        }
        return Crc8.getInstance().compute(data);
    }
}
