package gr.cytaza.carsharing;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * Bluetooth LE link to the car lock. The app writes 18-byte frames (Carsharing) to the RX
 * characteristic, and the lock answers by notifying on TX. Every event goes to MyFragment's
 * receiver as a local broadcast.
 */
public class CarsharingService extends Service {
    private final static String TAG = "CarsharingService";

    public final static String ACTION_GATT_CONNECTED = "gr.cytaza.carsharing.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "gr.cytaza.carsharing.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "gr.cytaza.carsharing.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "gr.cytaza.carsharing.ACTION_DATA_AVAILABLE";
    public final static String ACTION_ON_WRITE_CHAR = "gr.cytaza.carsharing.ACTION_ON_WRITE_CHAR";
    public final static String DEVICE_DOES_NOT_SUPPORT_FUNCTION = "gr.cytaza.carsharing.DEVICE_DOES_NOT_SUPPORT_FUNCTION";
    public final static String EXTRA_DATA = "gr.cytaza.carsharing.EXTRA_DATA";

    public static final UUID CARSHARING_SERVICE_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
    public static final UUID RX_CHAR_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
    public static final UUID TX_CHAR_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    // Android runs one instance of a service per process, but MyFragment.connectToLock also makes
    // one with new when the bind has not delivered yet. Both instances share the link below, and
    // one made with new, having no Context of its own, uses the application context kept here by
    // the bound one.
    private static Context sContext;
    private static BluetoothGatt sBluetoothGatt;
    private static int sConnectionState = STATE_DISCONNECTED;

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        CarsharingService getService() {
            return CarsharingService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A new service starts without a link; one left by an earlier instance is dropped.
        close();
        sContext = getApplicationContext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean initialize() {
        sContext = getApplicationContext();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.e(TAG, "Unable to initialize BluetoothManager.");
            return false;
        }
        if (bluetoothManager.getAdapter() == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    private Context context() {
        return getBaseContext() != null ? getApplicationContext() : sContext;
    }

    private static final BluetoothGattCallback sGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sConnectionState = STATE_CONNECTED;
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                Log.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sConnectionState = STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                intent.putExtra(EXTRA_DATA, characteristic.getValue());
                LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            broadcastUpdate(ACTION_ON_WRITE_CHAR);
        }
    };

    private static void broadcastUpdate(final String action) {
        LocalBroadcastManager.getInstance(sContext).sendBroadcast(new Intent(action));
    }

    /**
     * Opens a GATT link to the lock at address. The result arrives later as ACTION_GATT_CONNECTED,
     * after which services are discovered. A link left from an earlier connect is closed first.
     */
    public boolean connect(BluetoothAdapter adapter, String address) {
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        close();
        sContext = context();
        sBluetoothGatt = device.connectGatt(sContext, false, sGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        sConnectionState = STATE_CONNECTING;
        return true;
    }

    public boolean isConnected() {
        return sConnectionState == STATE_CONNECTED;
    }

    public void disconnect() {
        if (sBluetoothGatt == null) {
            return;
        }
        sBluetoothGatt.disconnect();
    }

    public void close() {
        if (sBluetoothGatt == null) {
            return;
        }
        sBluetoothGatt.close();
        sBluetoothGatt = null;
        sConnectionState = STATE_DISCONNECTED;
    }

    /**
     * Turns on TX notifications, locally and in the lock's CCCD descriptor.
     */
    public void enableTXNotification() {
        BluetoothGattService service = sBluetoothGatt == null ? null : sBluetoothGatt.getService(CARSHARING_SERVICE_UUID);
        if (service == null) {
            Log.e(TAG, "Carsharing service not found!");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_FUNCTION);
            return;
        }
        BluetoothGattCharacteristic txChar = service.getCharacteristic(TX_CHAR_UUID);
        if (txChar == null) {
            Log.e(TAG, "Tx characteristic not found!");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_FUNCTION);
            return;
        }
        sBluetoothGatt.setCharacteristicNotification(txChar, true);

        BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        sBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Starts a write of one command frame to RX. Returns false if it could not start; otherwise
     * ACTION_ON_WRITE_CHAR follows once the lock has taken it.
     */
    public boolean writeRXCharacteristicCommand(byte[] value) {
        BluetoothGattService service = sBluetoothGatt == null ? null : sBluetoothGatt.getService(CARSHARING_SERVICE_UUID);
        if (service == null) {
            Log.e(TAG, "Carsharing service not found!");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_FUNCTION);
            return false;
        }
        BluetoothGattCharacteristic rxChar = service.getCharacteristic(RX_CHAR_UUID);
        if (rxChar == null) {
            Log.e(TAG, "Rx characteristic not found!");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_FUNCTION);
            return false;
        }
        rxChar.setValue(value);
        boolean status = sBluetoothGatt.writeCharacteristic(rxChar);
        Log.d(TAG, "write TXchar - status=" + status);
        return status;
    }
}
