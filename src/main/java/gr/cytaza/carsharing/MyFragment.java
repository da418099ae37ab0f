/*
 * Drives a vehicle lock over Bluetooth LE and the app's REST API from one fragment. populateList
 * starts a ten-second scan, and the scan callback connects through CarsharingService once it sees
 * the address held in TheVehicleTag. The service then reports back through local broadcasts, which
 * CarSharingStatusChangeReceiver turns into view colours, button states and fields read from
 * decrypted lock packets. Commands to the lock pass through mWriteQueue one at a time, and each
 * ACTION_ON_WRITE_CHAR broadcast releases the next. The Volley methods share one Basic-auth header
 * recipe and cache driver, rental, geofence and station data in default SharedPreferences, which
 * onCreate and the location listeners also read and write.
 */
package gr.cytaza.carsharing;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ebanx.swipebtn.SwipeButton;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockContextPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockInfoPacket;
import com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms.LockStatusPacket;
import com.pritazo.linkaapikit.module.helpers.LogHelper;
import com.pritazo.linkaapikit.module.widget.LockController;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifTextView;

/**
 * onCreate compares the runtime class name with names such as MapActivity to choose the navigation
 * item it checks, so that choice depends on which concrete class is running this code.
 */
public class MyFragment extends Fragment {

    /** How long a wait for the lock polls before it gives up and tells the user. */
    static final int LOCK_WAIT_MS = 30000;

    /** The one request queue of the app; a queue per call would start threads that never stop. */
    static RequestQueue requestQueue;

    static RequestQueue requestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Two view groups are driven by the GATT broadcasts. connectionStatus, connectionStatus2,
     * doRental and loaderNew are looked up by R.id.btn_dorental and its neighbours, while the N
     * fields, enableButton and loader are looked up by R.id.swipe_btn and its neighbours. Each
     * group stays null while its views are not in the activity, and its updates are then skipped.
     */
    public TextView connectionStatus;
    public TextView connectionStatus2;
    public GifTextView loader;
    public TextView connectionStatusN;
    public TextView connectionStatusN2;
    public SwipeButton enableButton;
    public GifTextView loaderNew;
    public Button doRental;

    /**
     * Becomes "1" once either location listener accepts a fix with an accuracy between 0 and 25
     * metres; nothing here sets it back to "0".
     */
    String got_location = "0";

    /**
     * Each populateList call replaces this with an empty list; addDevice appends to it and skips
     * addresses already present.
     */
    public List<BluetoothDevice> deviceList;
    public BluetoothDevice mDevice = null;
    public BluetoothAdapter mBtAdapter = null;
    private DeviceAdapter deviceAdapter;
    /**
     * True from startLeScan until the delayed stop in scanLeDevice, or an explicit stop, clears
     * it.
     */
    public boolean mScanning;
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter mBluetoothAdapter;
    public ListView newDevicesListView;
    /**
     * Set when the bound service connects and cleared when it disconnects. connectToLock also
     * creates an instance with new while it is still null, and several receiver branches call into
     * it.
     */
    public CarsharingService mService;
    /**
     * Mirrors the last GATT broadcast: true after ACTION_GATT_CONNECTED and false after
     * ACTION_GATT_DISCONNECTED. It is set before the view updates are posted, so it changes
     * earlier than mState.
     */
    public boolean connectedStatus = false;

    public static final String TAG = "MyFragment";

    private final static int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    public static View view = null;
    /**
     * Milliseconds that a scan started by scanLeDevice(true) runs before its posted runnable stops
     * it.
     */
    private static final long SCAN_PERIOD = 10000;

    /**
     * Request codes that getBTPermissions and getGPSPermissions hand to requestPermissions.
     */
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 1;
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN = 2;

    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 3;

    public static final UUID[] CARSHARING_SERVICE_UUID_ARRAY = new UUID[]{
            UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7")
    };

    int RSSI;

    private static final int CONNECT_NONE = 1;
    private static final int CONNECT_LOCK = 2;
    private int mConnectTo = CONNECT_NONE;

    private Handler mHandler = new Handler();
    boolean isConnected;

    boolean mLockState = false;
    boolean mLockStateFree = false;

    LockContextPacket lockContextPacket;
    LockController lockController;
    LockInfoPacket lockInfoPacket;
    LockStatusPacket lockStatusPacket;

    /**
     * True while a write handed to the service has not yet been acknowledged by
     * ACTION_ON_WRITE_CHAR. processQueue compares it with false, which unboxes it, so onCreate
     * sets it to false before any command can be sent.
     */
    private Boolean mWaitingWriteChar;
    /**
     * Pending raw commands in send order. processQueue writes only the head and removes it once
     * the service accepts the write.
     */
    private LinkedList<byte[]> mWriteQueue = new LinkedList<>();

    /**
     * Filled from decrypted packets in the receiver. omni_key takes byte 2 of a packet whose byte
     * 7 is 0x11, and omni_status takes byte 8 of a packet whose byte 7 is 0x12 or 0x14.
     */
    public byte   omni_key;
    public byte   omni_battery;
    public byte   omni_status;

    // States for ERL profile
    private static final int ERL_PROFILE_CONNECTED = 20;
    private static final int ERL_PROFILE_DISCONNECTED = 21;
    /**
     * Starts disconnected. The receiver's posted runnables set it to CARSHARING_PROFILE_CONNECTED
     * or CARSHARING_PROFILE_DISCONNECTED, which share the values 20 and 21 with the ERL constants,
     * so a comparison against either pair gives the same answer.
     */
    private int mState = ERL_PROFILE_DISCONNECTED;

    // States for CARSHARING profile
    private static final int CARSHARING_PROFILE_READY = 10;
    private static final int CARSHARING_PROFILE_CONNECTED = 20;
    private static final int CARSHARING_PROFILE_DISCONNECTED = 21;

    /**
     * got_status changes from 0 to 1 the first time a packet with byte 7 equal to 0x13 arrives,
     * and got_status_value holds that packet's byte 8. Later 0x13 packets overwrite the value, and
     * nothing here resets the flag.
     */
    public int got_status = 0;
    public byte got_status_value;
    /**
     * Decoded from R.drawable.loading and R.drawable.loaded the first time a disconnect or connect
     * broadcast needs them, then reused for every later broadcast.
     */
    public GifDrawable gifFromResourceLoading = null;
    public GifDrawable gifFromResourceLoaded = null;

    /**
     * Prepares a scan for one vehicle. TheVehicleTag must be set before scanLeDevice starts,
     * because the scan callback compares each device address with it. The adapter is created only
     * on the first call.
     */
    public void populateList(ListView theListView, String VehicleTag) {
        deviceList = new ArrayList<>();
        if (deviceAdapter == null) {
            deviceAdapter = new DeviceAdapter(getContext(), deviceList);
        }
        TheVehicleTag = VehicleTag;
        newDevicesListView = theListView;
        newDevicesListView.setAdapter(deviceAdapter);

        // The scan starts last so that the list, the adapter and the target address are all in
        // place before the first callback can reach addDevice.
        scanLeDevice(true);
    }

    /**
     * Binding with BIND_AUTO_CREATE creates CarsharingService if needed, and mServiceConnection
     * fills in mService later. The same receiver is registered twice: with the activity for the
     * system pairing and bond broadcasts, and with LocalBroadcastManager for the app's own actions
     * from makeGattUpdateIntentFilter. onDestroy releases both registrations and the binding.
     */
    public void service_init() {
        Intent bindIntent = new Intent(getContext(), CarsharingService.class);
        getActivity().bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        final IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        getActivity().registerReceiver(CarSharingStatusChangeReceiver, intentFilter);

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(CarSharingStatusChangeReceiver, makeGattUpdateIntentFilter());
        serviceInitDone = true;
    }

    /** Set by service_init, so that onDestroy releases only what was registered and bound. */
    private boolean serviceInitDone = false;

    @Override
    public void onDestroy() {
        if (serviceInitDone) {
            serviceInitDone = false;
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(CarSharingStatusChangeReceiver);
            getActivity().unregisterReceiver(CarSharingStatusChangeReceiver);
            getActivity().unbindService(mServiceConnection);
        }
        super.onDestroy();
    }

    /**
     * First half of a two-request chain. This POST to /api/vehicle looks the vehicle up by tag,
     * and the first vehicle id in the response goes to completeSetVehicleBattery with the same
     * battery value. Nothing is sent when isNetworkAvailable is false. For example, a response
     * {"count":"1","vehicles":[{"id":"7"}]} leads to a POST to /api/vehicle/7/edit.
     */
    public void setVehicleBattery(String vehicleTag, final Integer battery) {
        LogHelper.e(" == BATTERY SET == ", "START setVehicleBattery");

        if (isNetworkAvailable()) {
            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = enc_url + "/api/vehicle";
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("tag", vehicleTag.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The request sends jsonBody as its JSON body, so the tag arrives as {"tag": ...};
            // Volley delivers the listener and error-listener calls on the main thread.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // JSONObject.getString turns a numeric count into text, so a count of 0
                        // sent as a number or as "0" stops the chain here either way. A missing
                        // key throws JSONException, which is only logged.
                        if (!response.getString("count").toString().equals("0")) {
                            LogHelper.e(" == BATTERY SET == ", "CALLING");

                            String TheVehicleID = response.getJSONArray("vehicles").getJSONObject(0).getString("id").toString();

                            // Only the first vehicle in the array is used, so several vehicles
                            // that share a tag all resolve to the first one returned.
                            completeSetVehicleBattery(TheVehicleID, battery);
                        }
                    } catch (JSONException e) {
                        LogHelper.e(" == BATTERY SET == ", "ERROR 3");
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogHelper.e(" == BATTERY SET == ", "ERROR 4");
                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String credentials = enc_username + ":" + enc_password;
                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };
            // The app's one shared request queue takes the request.
            RequestQueue requestQueue = requestQueue(getContext());
            requestQueue.add(jsonRequest);
        }
    }

    /**
     * Second half of the battery chain. It posts the battery to /api/vehicle/{id}/edit and only
     * logs the vehicle returned in the response. The battery is sent as a string, so 85 goes out
     * as "85".
     */
    public void completeSetVehicleBattery(final String vehicleID, final Integer battery) {
        LogHelper.e(" == BATTERY SET == ", "START completeSetVehicleBattery");

        if (isNetworkAvailable()) {
            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = enc_url + "/api/vehicle/" + vehicleID + "/edit";
            JSONObject jsonBody = new JSONObject();

            try {
                jsonBody.put("battery", battery.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Sent the same way as the lookup in setVehicleBattery, with the same header recipe.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A count of "0" means nothing is logged. A missing vehicles array or
                        // field throws JSONException, which logs ERROR 1.
                        if (!response.getString("count").toString().equals("0")) {
                            String vehicle_id = response.getJSONArray("vehicles").getJSONObject(0).getString("id").toString();
                            String vehicle_tag = response.getJSONArray("vehicles").getJSONObject(0).getString("tag").toString();
                            String vehicle_battery = response.getJSONArray("vehicles").getJSONObject(0).getString("battery").toString();

                            LogHelper.e(" == BATTERY SET == ", "Vehicle #" + vehicle_id + " /tag " + vehicle_tag + " /battery " + vehicle_battery + "%");

                        }
                    } catch (JSONException e) {
                        LogHelper.e(" == BATTERY SET == ", "ERROR 1");
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogHelper.e(" == BATTERY SET == ", "ERROR 2");
                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String credentials = enc_username + ":" + enc_password;
                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };
            RequestQueue requestQueue = requestQueue(getContext());
            requestQueue.add(jsonRequest);
        }
    }


    public String TheVehicleTag = null;
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast to CarsharingService.LocalBinder succeeds only when the binder is that
            // service's local binder, as it is for the binding made in service_init.
            mService = ((CarsharingService.LocalBinder) rawBinder).getService();
            if (!mService.initialize()) {

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            mService = null;

        }
    };

    /**
     * Handles the app's GATT actions and the system pairing and bond actions registered in
     * service_init. Actions are compared as strings. A connect or disconnect intent first passes
     * through the shared view lookup block and then through its own block.
     */
    private final BroadcastReceiver CarSharingStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("gr.cytaza.carsharing.ACTION_GATT_CONNECTED") || action.equals("gr.cytaza.carsharing.ACTION_GATT_DISCONNECTED")) {
                // The lookup runs whenever any one of the group's four views is null, and it
                // replaces all four at once. A failure, such as getActivity returning null, is
                // swallowed, so the status flags below are still updated.
                if (connectionStatus == null || connectionStatus2 == null || doRental == null || loaderNew == null) {
                    try {
                        LogHelper.e("++ GETTING ITEMS ++", "COMPLETE NEW RENTAL");
                        connectionStatus = (TextView) getActivity().findViewById(R.id.connectionStatus);
                        connectionStatus2 = (TextView) getActivity().findViewById(R.id.connectionStatus2);
                        doRental = (Button) getActivity().findViewById(R.id.btn_dorental);
                        loaderNew = (GifTextView) getActivity().findViewById(R.id.loadingNew);
                    } catch (Exception e) {
                    }
                }

                // The same lookup for the swipe-button group. It runs independently of the first
                // one, so one group can be found while the other stays null.
                if (connectionStatusN == null || connectionStatusN2 == null || enableButton == null || loader == null) {
                    try {
                        LogHelper.e("++ GETTING ITEMS ++", "COMPLETE OPEN RENTAL");
                        connectionStatusN = (TextView) getActivity().findViewById(R.id.connectionStatusN);
                        connectionStatusN2 = (TextView) getActivity().findViewById(R.id.connectionStatusN2);
                        enableButton = (SwipeButton) getActivity().findViewById(R.id.swipe_btn);
                        loader = (GifTextView) getActivity().findViewById(R.id.loading);
                    } catch (Exception e) {
                    }
                }
            }

            // connectedStatus changes at once, while the view work and the mState change are
            // posted through the activity's runOnUiThread. A group is touched only when its two
            // status views and its button are all non-null. Its status views then turn #00cc00, its
            // button becomes fully opaque and usable, and the loaded GIF is set behind whichever
            // loader views exist.
            if (action.equals("gr.cytaza.carsharing.ACTION_GATT_CONNECTED")) {
                connectedStatus = true;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        LogHelper.e("++ ACTION_GATT_CONNECTED ++", "NOW");
                        if (connectionStatus == null || connectionStatus2 == null || doRental == null) {

                        } else {
                            LogHelper.e("++ CHANGE STATUS COLOR ++", "COMPLETE NEW RENTAL");
                            connectionStatus.setBackgroundColor(Color.parseColor("#00cc00"));
                            connectionStatus2.setBackgroundColor(Color.parseColor("#00cc00"));
                            if (doRental != null) {
                                doRental.setAlpha(1.0f);
                                doRental.setClickable(true);
                                try {
                                    // The GIF is decoded once and shared by loader and loaderNew.
                                    // If decoding fails, the field stays null and
                                    // setBackground(null) removes the loaders' backgrounds.
                                    if (gifFromResourceLoaded == null) {
                                        gifFromResourceLoaded = new GifDrawable(getContext().getResources(), R.drawable.loaded);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (loader != null) {
                                    loader.setBackground(gifFromResourceLoaded);
                                }
                                if (loaderNew != null) {
                                    loaderNew.setBackground(gifFromResourceLoaded);
                                }
                            }
                        }
                        // Checked separately from the first group, so when the views of both
                        // groups exist, one broadcast updates both.
                        if (connectionStatusN == null || connectionStatusN2 == null || enableButton == null) {

                        } else {
                            LogHelper.e("++ CHANGE STATUS COLOR ++", "COMPLETE OPEN RENTAL");
                            connectionStatusN.setBackgroundColor(Color.parseColor("#00cc00"));
                            connectionStatusN2.setBackgroundColor(Color.parseColor("#00cc00"));
                            if (enableButton != null) {
                                enableButton.setAlpha(1.0f);
                                enableButton.setEnabled(true);
                                try {
                                    if (gifFromResourceLoaded == null) {
                                        gifFromResourceLoaded = new GifDrawable(getContext().getResources(), R.drawable.loaded);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (loader != null) {
                                    loader.setBackground(gifFromResourceLoaded);
                                }
                                if (loaderNew != null) {
                                    loaderNew.setBackground(gifFromResourceLoaded);
                                }
                            }
                        }

                        // Set inside the runnable after the view changes, so mState changes only
                        // when the posted work runs.
                        mState = CARSHARING_PROFILE_CONNECTED;
                    }
                });
            }

            // Mirror of the connect branch. The groups turn #75ef000d, which parseColor reads with
            // the first two hex digits as alpha, so the colour is partly transparent. Buttons drop
            // to 0.3 alpha and are disabled, and the loading GIF replaces the loaded one.
            if (action.equals("gr.cytaza.carsharing.ACTION_GATT_DISCONNECTED")) {

                connectedStatus = false;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        LogHelper.e("++ ACTION_GATT_DISCONNECTED ++", "NOW");
                        if (connectionStatus == null || connectionStatus2 == null || doRental == null) {

                        } else {
                            connectionStatus.setBackgroundColor(Color.parseColor("#75ef000d"));
                            connectionStatus2.setBackgroundColor(Color.parseColor("#75ef000d"));
                            if (doRental != null) {
                                doRental.setAlpha(0.3f);
                                doRental.setClickable(false);
                                try {
                                    if (gifFromResourceLoading == null) {
                                        gifFromResourceLoading = new GifDrawable(getContext().getResources(), R.drawable.loading);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (loader != null) {
                                    loader.setBackground(gifFromResourceLoading);
                                }
                                if (loaderNew != null) {
                                    loaderNew.setBackground(gifFromResourceLoading);
                                }
                            }
                        }
                        if (connectionStatusN == null || connectionStatusN2 == null || enableButton == null) {

                        } else {
                            connectionStatusN.setBackgroundColor(Color.parseColor("#75ef000d"));
                            connectionStatusN2.setBackgroundColor(Color.parseColor("#75ef000d"));
                            if (enableButton != null) {
                                enableButton.setAlpha(0.3f);
                                enableButton.setEnabled(false);
                                try {
                                    if (gifFromResourceLoading == null) {
                                        gifFromResourceLoading = new GifDrawable(getContext().getResources(), R.drawable.loading);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (loader != null) {
                                    loader.setBackground(gifFromResourceLoading);
                                }
                                if (loaderNew != null) {
                                    loaderNew.setBackground(gifFromResourceLoading);
                                }
                            }
                        }
                        // Set after the view changes inside the posted runnable, as in the connect
                        // case. The null check that follows covers the time before
                        // onServiceConnected and after onServiceDisconnected.
                        mState = CARSHARING_PROFILE_DISCONNECTED;

                        if (mService != null) {
                            mService.close();
                        }

                    }
                });
            }


            // Notifications are turned on only after discovery is reported, and the step is
            // skipped while mService is null.
            if (action.equals("gr.cytaza.carsharing.ACTION_GATT_SERVICES_DISCOVERED")) {
                if (mService != null) {
                    LogHelper.d(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
                    mService.enableTXNotification();
                }
            }
            // Payloads of two bytes or fewer are ignored. Longer ones are decrypted with
            // Carsharing.omni_decrypt and handled according to byte 7 of the decrypted result.
            if (action.equals("gr.cytaza.carsharing.ACTION_DATA_AVAILABLE")) {
                final byte[] txValue = intent.getByteArrayExtra("gr.cytaza.carsharing.EXTRA_DATA");

                if (txValue != null && txValue.length > 2) {

                    byte[] decrypted = Carsharing.omni_decrypt(txValue);
                    // String.valueOf on a byte array logs the array's type and identity hash, not
                    // its contents; the hex dump further down shows the bytes.
                    LogHelper.e("++ decrypted  ++", String.valueOf(decrypted));

                    try {
                        // Byte 7 selects the handling. 0x11 keeps byte 2 as omni_key. 0x12 keeps
                        // byte 8, sets mLockStateFree and disconnects. 0x13 sets got_status and
                        // got_status_value. 0x14 keeps byte 8, sets mLockState and disconnects.
                        // The log lines read bytes 9 to 15, so a decrypted packet shorter than 16
                        // bytes throws there after the fields are set. The empty catch swallows
                        // it, and the disconnect that follows the log is skipped.
                        if (decrypted[7] == (byte) 0x11) {
                            omni_key = decrypted[2];
                            Log.v(TAG, "PRIVATE KEY>" + Carsharing.byteToHexString(omni_key));

                        } else if (decrypted[7] == (byte) 0x12) {
                            omni_status = decrypted[8];
                            LogHelper.e("++ LOCK omni_status ++", Carsharing.byteToHexString(decrypted[8]));

                            // For example, a decrypted packet with byte 7 = 0x12 and byte 8 = 0x11
                            // sets mLockStateFree to true, while byte 8 = 0x00 sets it to false.
                            if (omni_status == 0x01 || omni_status == 0x11) { // strange locked status 0x11
                                mLockStateFree = true;
                            } else {
                                mLockStateFree = false;
                            }
                            Log.wtf(TAG, "LOCKED");
                            Log.wtf(TAG, "STATUS > Lock: (0:unlock,1:lock) " + Carsharing.byteToHexString(decrypted[8]) + "| Timestamp:" + Carsharing.byteToHexString(decrypted[9]) + Carsharing.byteToHexString(decrypted[10]) + Carsharing.byteToHexString(decrypted[11]) + Carsharing.byteToHexString(decrypted[12]) + Carsharing.byteToHexString(decrypted[13]) + Carsharing.byteToHexString(decrypted[14]) + Carsharing.byteToHexString(decrypted[15]));
                            // The link is dropped as soon as this reply has been read and logged.
                            mService.disconnect();
                        } else if (decrypted[7] == (byte) 0x13) {
                            // Unlike the 0x12 and 0x14 replies, this one leaves the connection
                            // open; got_status is the only sign that it arrived.
                            got_status=1;
                            got_status_value = decrypted[8];

                            Log.wtf("CHARGE STATUS:", "decrypted[8] -> " + Carsharing.byteToHexString(got_status_value));

                            Log.wtf(TAG, "STATUS");
                            Log.wtf(TAG, "STATUS > Lock: (0:unlock,1:lock) " + Carsharing.byteToHexString(decrypted[8]) + "| Timestamp:" + Carsharing.byteToHexString(decrypted[9]) + Carsharing.byteToHexString(decrypted[10]) + Carsharing.byteToHexString(decrypted[11]) + Carsharing.byteToHexString(decrypted[12]) + Carsharing.byteToHexString(decrypted[13]) + Carsharing.byteToHexString(decrypted[14]) + Carsharing.byteToHexString(decrypted[15]));
                            Log.wtf(TAG, "LOCK OK");

                        } else if (decrypted[7] == (byte) 0x14) {
                            omni_status = decrypted[8];
                            LogHelper.e("++ UNLOCK omni_status ++", Carsharing.byteToHexString(decrypted[8]));
                            // mLockState reads byte 8 the opposite way from mLockStateFree: 0x00
                            // or 0x10 make it true, and any other value makes it false.
                            if (omni_status == 0x00 || omni_status == 0x10) { // strange unlocked status 0x10
                                mLockState = true;
                            } else {
                                mLockState = false;
                            }
                            Log.v(TAG, "UNLOCKED");
                            Log.v(TAG, "STATUS > Lock: (0:unlock,1:lock) " + Carsharing.byteToHexString(decrypted[8]) + "| Timestamp:" + Carsharing.byteToHexString(decrypted[9]) + Carsharing.byteToHexString(decrypted[10]) + Carsharing.byteToHexString(decrypted[11]) + Carsharing.byteToHexString(decrypted[12]) + Carsharing.byteToHexString(decrypted[13]) + Carsharing.byteToHexString(decrypted[14]) + Carsharing.byteToHexString(decrypted[15]));
                            mService.disconnect();
                        }
                    } catch (Exception e) {

                    }
                    // Dumps both the received and the decrypted bytes as hex. %02X prints a byte
                    // as its unsigned two-digit value, so the bytes 0x0A and -1 print as "0A FF ".
                    StringBuilder stringBuilder = new StringBuilder(txValue.length);
                    for (byte byteChar : txValue) {
                        stringBuilder.append(String.format("%02X ", byteChar));
                    }
                    StringBuilder stringBuilder2 = new StringBuilder(txValue.length);
                    for (byte byteChar : decrypted) {
                        stringBuilder2.append(String.format("%02X ", byteChar));
                    }
                    Log.v(TAG, "RESPONSE");
                    Log.v(TAG, "ENC:" + stringBuilder.toString());
                    Log.v(TAG, "DEC:" + stringBuilder2.toString());
                    Log.v(TAG, "END RESPONSE");


                }
            }

            // These branches are chained with else, so at most one of them runs per intent, after
            // the independent blocks above.
            if (action.equals("gr.cytaza.carsharing.DEVICE_DOES_NOT_SUPPORT_FUNCTION")) {
                mService.disconnect();
            } else if ("gr.cytaza.carsharing.ACTION_ON_WRITE_CHAR".equals(action)) {
                LogHelper.d(TAG, "Received broadcast ON_WRITE_CHAR");
                mWaitingWriteChar = false;
                processQueue();

            } else if ("gr.cytaza.carsharing.ACTION_BOND_STATE_CHANGED".equals(action)) {
                // The extra defaults to 0 when it is absent, which matches none of the three bond
                // states, so nothing is logged.
                int bon_state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                if (bon_state == BluetoothDevice.BOND_BONDED) {
                    LogHelper.d(TAG, "Bond state changed: BONDED");

                } else if (bon_state == BluetoothDevice.BOND_BONDING) {
                    LogHelper.d(TAG, "Bond state changed: BONDING");

                } else if (bon_state == BluetoothDevice.BOND_NONE) {
                    LogHelper.d(TAG, "Bond state changed: NOT BONDED");

                }
            }
        }
    };
    /**
     * Each scan result passes through two nested runOnMainThread calls before addDevice
     * records it. When the device address equals TheVehicleTag, connectToLock stops the scan and
     * connects, so the target is connected as soon as it is first seen.
     */
    BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            addDevice(device);
                            // equals is case-sensitive, so TheVehicleTag must hold the hardware
                            // address exactly as getAddress reports it; populateList sets it
                            // before the scan starts.
                            if (TheVehicleTag.equals(device.getAddress())) {
                                connectToLock(TheVehicleTag);
                            }
                        }
                    });
                }
            });
        }
    };

    /**
     * Runs work on the main thread: at once when called there, else posted to the main looper, as
     * the activity's runOnUiThread does. The scan callback uses this because scan results can
     * still arrive after the fragment has left its activity.
     */
    private static void runOnMainThread(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            new Handler(Looper.getMainLooper()).post(work);
        }
    }

    /**
     * Actions the service sends through LocalBroadcastManager. CarSharingStatusChangeReceiver has
     * a branch for every one except EXTRA_DATA, which is also the extra key the data bytes travel
     * under.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("gr.cytaza.carsharing.ACTION_GATT_CONNECTED");
        intentFilter.addAction("gr.cytaza.carsharing.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("gr.cytaza.carsharing.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("gr.cytaza.carsharing.DEVICE_DOES_NOT_SUPPORT_FUNCTION");
        intentFilter.addAction("gr.cytaza.carsharing.ACTION_ON_WRITE_CHAR");
        intentFilter.addAction("gr.cytaza.carsharing.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("gr.cytaza.carsharing.EXTRA_DATA");
        intentFilter.addAction("gr.cytaza.carsharing.ACTION_BOND_STATE_CHANGED");
        return intentFilter;
    }

    /**
     * Commands are never written directly. They join the queue and go out only when no earlier
     * write is outstanding. For example, sending A and then B at once writes A and sets the
     * waiting flag. B waits until the ACTION_ON_WRITE_CHAR for A arrives, and the receiver's
     * processQueue call then writes B.
     */
    public void sendCommand(byte[] cmd) {
        queueCommand(cmd);
        processQueue();
    }

    private void queueCommand(byte[] cmd) {
        mWriteQueue.add(cmd);
    }

    /**
     * Drops every pending command and clears the waiting flag, so the next sendCommand writes at
     * once even if the last write was never acknowledged.
     */
    public void clearQueue() {
        mWriteQueue.clear();
        mWaitingWriteChar = false;
    }

    /**
     * Writes at most one command per call, and an empty queue makes the call a no-op. The head
     * stays queued until the service reports the write accepted. If writeRXCharacteristicCommand
     * returns false, the head stays and mWaitingWriteChar stays true, so nothing more goes out
     * until an ACTION_ON_WRITE_CHAR broadcast or clearQueue resets the flag.
     */
    public void processQueue() {
        byte[] currentCmd;
        boolean status;

        if (mWriteQueue.size() > 0) {
            currentCmd = mWriteQueue.get(0);

            // Drop null entries from the head of the queue
            while (currentCmd == null) {
                mWriteQueue.remove(0);
                currentCmd = mWriteQueue.get(0);
            }

            if (mWaitingWriteChar == false) {
                mWaitingWriteChar = true;
                status = mService.writeRXCharacteristicCommand(currentCmd);
                if (status == false) {
                    // TODO What if write fails?
                } else {
                    // The command is removed only after the service accepts it, so a rejected
                    // command remains at the head for the next attempt.
                    mWriteQueue.remove(0);
                }
            }
        }
    }

    /**
     * Each enable call posts its own stop runnable SCAN_PERIOD later, and restarting a scan does
     * not cancel an earlier runnable. A scan started at 0 s and restarted at 5 s is therefore
     * still stopped at 10 s by the first runnable.
     */
    private void scanLeDevice(final boolean enable) {

        if (enable) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBtAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBtAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBtAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Connects only when there is no service reference or the existing one reports not connected,
     * so repeated scan hits on the target do not reconnect an open link. When mService is null, it
     * is created with new instead of being bound. The address is resolved through the default
     * adapter and passed on as mDevice.toString(), which for a BluetoothDevice is its hardware
     * address.
     */
    public void connectToLock(String address) {
        LogHelper.e("++ connectToLock ++", "NOW");
        stopScanning();
        int doconnect = 0;
        // A service that exists but reports not connected is reused for the new connection.
        if (mService != null && !mService.isConnected()) {
            doconnect = 1;
        }

        if (mService == null) {
            mService = new CarsharingService();
            doconnect = 1;
        }

        if (doconnect == 1) {
            bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            mService.connect(mBluetoothAdapter, mDevice.toString());
        }
    }

    /**
     * The NullPointerException catch turns a call made while mBtAdapter is null into a no-op.
     */
    public void stopScanning() {
        try {
            mBtAdapter.stopLeScan(mLeScanCallback);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Duplicates are matched by hardware address with a linear search. A device seen many times
     * during one scan therefore appears once, and the adapter is refreshed only when the list
     * grows.
     */
    private void addDevice(BluetoothDevice device) {
        boolean deviceFound = false;

        Log.w("+++++ MYLOGS +++++", device.toString());

        for (BluetoothDevice listDev : deviceList) {
            if (listDev.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }

        if (!deviceFound) {
            deviceList.add(device);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches one driver with GET /api/driver/{driver_id}. When the first driver's id is not "0",
     * it copies the driver's profile, verification flags, avatar, balance and minutes balance into
     * default preferences. The v argument is not read. All values are staged in one editor and
     * stored only by the final apply, so a JSONException from any missing field, or a
     * NumberFormatException from a non-numeric balance, leaves every stored value unchanged. A
     * reply that comes after the fragment has left its activity is dropped.
     */
    public void getDriver(View v, String driver_id) {
        String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        String url = enc_url + "/api/driver/" + driver_id;
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!isAdded()) {
                    return;
                }
                try {
                    // A first driver id of "0" leaves the stored profile untouched. A response
                    // without a drivers array throws JSONException before anything is staged.
                    if (!response.getJSONArray("drivers").getJSONObject(0).getString("id").toString().equals("0")) {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor edit = SP.edit();

                        edit.putString("UserID", response.getJSONArray("drivers").getJSONObject(0).getString("id").toString());
                        edit.putString("UserFirstname", response.getJSONArray("drivers").getJSONObject(0).getString("first_name"));
                        edit.putString("UserLastname", response.getJSONArray("drivers").getJSONObject(0).getString("last_name"));
                        edit.putString("UserEmail", response.getJSONArray("drivers").getJSONObject(0).getString("email"));
                        edit.putString("UserMobile", response.getJSONArray("drivers").getJSONObject(0).getString("mobile"));
                        edit.putString("UserMobileVerified", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_verified").toString());
                        edit.putString("UserPaymentVerified", response.getJSONArray("drivers").getJSONObject(0).getString("payment_verified").toString());
                        edit.putString("UserLicenceVerified", response.getJSONArray("drivers").getJSONObject(0).getString("licence_verified").toString());
                        edit.putString("UserAvatar", response.getJSONArray("drivers").getJSONObject(0).getString("avatar").toString());
                        edit.putString("UserLicenceImages", response.getJSONArray("drivers").getJSONObject(0).getString("licence_images").toString());
                        // balance and minutes_balance are read with get().toString(), so the
                        // server may send them as numbers or as numeric strings; for example,
                        // "12.50" becomes 12.5f.
                        edit.putFloat("UserBalance", Float.parseFloat(response.getJSONArray("drivers").getJSONObject(0).get("balance").toString()));
                        edit.putInt("UserMinutesBalance", Integer.parseInt(response.getJSONArray("drivers").getJSONObject(0).get("minutes_balance").toString()));
                        edit.apply();
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                String credentials = enc_username + ":" + enc_password;
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);

                return headers;
            }
        };
        RequestQueue requestQueue = requestQueue(getContext());
        requestQueue.add(jsonRequest);
    }

    /**
     * Asks for one permission per call: BLUETOOTH first, then BLUETOOTH_ADMIN on a later call once
     * the first is granted. requestPermissions returns at once, so the call that asked does
     * nothing more. Only when both permissions are held does it turn the default adapter on if it
     * is off. Context.checkSelfPermission needs API level 23 or newer.
     */
    public void getBTPermissions() {

        if (getContext().checkSelfPermission(Manifest.permission.BLUETOOTH)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH}, MY_PERMISSIONS_REQUEST_BLUETOOTH
            );
        } else if (getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADMIN}, MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN
            );
        } else {
            // This local variable hides the mBluetoothAdapter field. enable() returns immediately,
            // and the radio turns on in the background.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
        }
    }

    LocationListener locationListenerGps;
    LocationListener locationListenerNetwork;
    boolean gps_enabled = false;
    boolean network_enabled = false;

    /**
     * Without ACCESS_FINE_LOCATION, this only requests the permission and returns. With it, the
     * method checks both providers, shows the dialog from buildAlertMessageNoGps when both are
     * off, and then builds and registers the listeners below.
     */
    public void getGPSPermissions() {
        if (getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
            );
        } else {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // The alert is shown, but the method carries on building listeners; none is registered
            // in that case because both checks at the end fail.
            if (!gps_enabled && !network_enabled) {
                buildAlertMessageNoGps();
            }

            // Each listener creates its preferences editor once, when the listener is built, and
            // reuses that editor for every fix it stores.
            locationListenerNetwork = new LocationListener() {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor edit = SP.edit();

                public void onLocationChanged(Location loc) {
                    float accuracy = loc.getAccuracy();

                    Log.wtf("NETWORK Accurancy", "===============================================");
                    Log.wtf("NETWORK Accurancy", String.valueOf(accuracy));
                    Log.wtf("NETWORK Accurancy Lat", String.valueOf(loc.getLatitude()));
                    Log.wtf("NETWORK Accurancy Lng", String.valueOf(loc.getLongitude()));

                    // Only fixes with a reported accuracy above 0 and below 25 metres are stored;
                    // for example, 12.5 is kept, while 30 and 0.0 are ignored. Coordinates are
                    // stored as strings, which checkLocation and getStationsInfo read back with a
                    // "0" default.
                    if (accuracy != 0.0 && accuracy < 25) {

                        String longitude = String.valueOf(loc.getLongitude());
                        String latitude = String.valueOf(loc.getLatitude());

                        edit.putString("longitude", longitude.toString());
                        edit.putString("latitude", latitude.toString());
                        edit.apply();

                        got_location = "1";
                    }
                }
                public void onProviderDisabled(String provider) {
                }
                public void onProviderEnabled(String provider) {
                }
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };


            locationListenerGps = new LocationListener() {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor edit = SP.edit();

                public void onLocationChanged(Location loc) {
                    float accuracy = loc.getAccuracy();

                    Log.wtf("GPS Accurancy", "===============================================");
                    Log.wtf("GPS Accurancy", String.valueOf(accuracy));
                    Log.wtf("GPS Accurancy Lat", String.valueOf(loc.getLatitude()));
                    Log.wtf("GPS Accurancy Lng", String.valueOf(loc.getLongitude()));

                    // Same acceptance rule as the network listener, applied to GPS fixes.
                    if (accuracy != 0.0 && accuracy < 25) {

                        String longitude = String.valueOf(loc.getLongitude());
                        String latitude = String.valueOf(loc.getLatitude());

                        edit.putString("longitude", longitude.toString());
                        edit.putString("latitude", latitude.toString());
                        edit.apply();

                        got_location = "1";
                    }
                }
                public void onProviderDisabled(String provider) {
                }
                public void onProviderEnabled(String provider) {
                }
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };

            // The network provider is preferred. When both providers are on, only the network
            // listener is registered, with a minimum interval of 1500 ms and a minimum distance of
            // 10 m. The GPS listener is used only when the network provider is off, with 5000 ms
            // and 10 m.
            if (network_enabled) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1500, 10, locationListenerNetwork);
            } else if(gps_enabled) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListenerGps);
            }
        }
    }

    /**
     * Runs the start-up steps in order: TheRentalID reset, write-flag reset, driver refresh,
     * permission and location checks, the disability check, the navigation header and checked
     * item, and finally the geofence and station downloads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Actions before load
        super.onCreate(savedInstanceState);

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = SP.edit();

        // commit writes "-1" synchronously, so a later checkUserRentals answer replaces it with
        // "0" for no open rental or with a rental id. A value still at "-1" means no successful
        // answer has arrived since creation.
        edit.putString("TheRentalID", "-1");
        edit.commit();

        mWaitingWriteChar = false;

        //Actions on load
        getDriver(getView(), SP.getString("UserID", "0"));

        // getDriver, called just above with getView() still null, does not read its View argument.
        // It runs asynchronously, so these checks and the drawer header below see the preferences
        // as they were before its answer.
        getGPSPermissions();
        getBTPermissions();
        checkDisability();
        
        // The header is the drawer's first header view, cast to LinearLayout. When either the
        // drawer or the header is missing, the header is left alone.
        NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        if (navigationView != null) {
            LinearLayout mParent = (LinearLayout) navigationView.getHeaderView(0);
            if (mParent != null) {
                ImageView avatar = (ImageView) mParent.findViewById(R.id.edit_avatar);
                TextView TheName = (TextView) mParent.findViewById(R.id.TheName);

                String LinkaUserAvatar = SP.getString("UserAvatar", "");
                String LinkaUserFullname = SP.getString("UserFirstname", "") + " " + SP.getString("UserLastname", "");

                TheName.setText(LinkaUserFullname);

                String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
                // The avatar URL is api_url plus /images/ plus the stored UserAvatar file name.
                // DownloadImageTask fetches it in the background and sets it on the header image.
                new DownloadImageTask(avatar).execute(enc_url + "/images/" + LinkaUserAvatar);

            }
        }

        // getClass().toString() yields "class " plus the fully qualified name, and the branches
        // are tried in order. The UserActivity test includes the package dot, so EditUserActivity
        // (item 7) is not taken for it. A null drawer or a menu with fewer than ten items throws
        // inside the try and is caught, keeping any setChecked calls already made.
        String theFragment = getClass().toString();
        try {
            if (theFragment.contains("MapActivity")) {
                navigationView.getMenu().getItem(0).setChecked(true);
            } else if (theFragment.contains(".UserActivity")) {
                navigationView.getMenu().getItem(1).setChecked(true);
            } else if (theFragment.contains("RentalsActivity")) {
                navigationView.getMenu().getItem(2).setChecked(true);
            } else if (theFragment.contains("StationsActivity")) {
                navigationView.getMenu().getItem(3).setChecked(true);
            } else if (theFragment.contains("SelectPriceActivity")) {
                navigationView.getMenu().getItem(4).setChecked(true);
            } else if (theFragment.contains("PaymentsActivity")) {
                navigationView.getMenu().getItem(5).setChecked(true);
            } else if (theFragment.contains("ReserveActivity")) {
                navigationView.getMenu().getItem(6).setChecked(true);
            } else if (theFragment.contains("EditUserActivity")) {
                navigationView.getMenu().getItem(7).setChecked(true);
            } else if (theFragment.contains("LicenceActivity")) {
                navigationView.getMenu().getItem(8).setChecked(true);
            } else if (theFragment.contains("TermsActivity")) {
                navigationView.getMenu().getItem(9).setChecked(true);
            } else {

                navigationView.getMenu().getItem(0).setChecked(false);
                navigationView.getMenu().getItem(1).setChecked(false);
                navigationView.getMenu().getItem(2).setChecked(false);
                navigationView.getMenu().getItem(3).setChecked(false);
                navigationView.getMenu().getItem(4).setChecked(false);
                navigationView.getMenu().getItem(5).setChecked(false);
                navigationView.getMenu().getItem(6).setChecked(false);
                navigationView.getMenu().getItem(7).setChecked(false);
                navigationView.getMenu().getItem(8).setChecked(false);
                navigationView.getMenu().getItem(9).setChecked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both downloads start without waiting for a location fix, so getStationsInfo sends
        // whatever latitude and longitude are already stored, or "0" when none are.
        getGeofences();
        getStationsInfo();
    }

    /**
     * Shows a progress dialog and polls preferences, first after 500 ms and then every 1500 ms,
     * until both latitude and longitude differ from "0". There is no time limit, so the dialog
     * stays until a location listener stores a fix. The preferences object is taken once, when the
     * runnable is built, and read on each run.
     */
    public void checkLocation() {
        final Handler locationHandler = new Handler();
        final ProgressDialog progressLocation = ProgressDialog.show(getContext(), getResources().getString(R.string.code_checking_location), getResources().getString(R.string.code_please_wait));
        final Runnable locationRunnable = new Runnable() {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            @Override
            public void run() {

                String theLatitude = SP.getString("latitude", "0");
                String theLongitude = SP.getString("longitude", "0");

                if (theLatitude.toString().equals("0") || theLongitude.toString().equals("0")) {
                    // The runnable reposts itself while either coordinate is missing; dismissing
                    // the dialog is the only way the loop ends.
                    locationHandler.postDelayed(this, 1500);
                } else {
                    progressLocation.dismiss();
                }
            }
        };
        locationHandler.postDelayed(locationRunnable, 500);
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Yes opens the system location
     * settings with request code 12321, which onActivityResult checks; No replaces the content
     * with RentalsActivity.
     */
    void buildAlertMessageNoGps() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.code_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 12321);
                        return;
                    }
                })
                .setNegativeButton(getResources().getString(R.string.code_no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();

                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                        transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        RentalsActivity fragment01 = new RentalsActivity();
                        transaction01.replace(R.id.content_fragment, fragment01);
                        transaction01.commit();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle(getResources().getString(R.string.code_gps_request));
        alert.setMessage(getResources().getString(R.string.code_gps_request_text));
        alert.setIcon(R.drawable.gps);
        alert.show();

    }

    /** Shows an alert with this title, message and icon that its OK button closes. */
    void showAlert(int titleId, int messageId, int iconId) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setPositiveButton(getResources().getString(R.string.code_ok), null).create();
        dialog.setTitle(getResources().getString(titleId));
        dialog.setMessage(getResources().getString(messageId));
        dialog.setIcon(iconId);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // On return from the settings screen, only the GPS provider is checked. While it is still
        // off, the same dialog is shown again, which repeats until GPS is on or the user picks No.
        if (requestCode == 12321) {

            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                buildAlertMessageNoGps();
            }
        }
    }

    /**
     * Acts only when the stored UserDisability is "1"; any other value, including the "0" default,
     * skips the dialog. The dialog cannot be cancelled. Logout clears the stored user, rental and
     * payment keys and then shows LoginActivity.
     */
    void checkDisability() {

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        String disabled = SP.getString("UserDisability", "0");

        if (disabled.equals("1")) {
            AlertDialog.Builder builderDis = new AlertDialog.Builder(getActivity());
            builderDis.setNeutralButton(getResources().getString(R.string.code_call_support), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builderDis.setNegativeButton(getResources().getString(R.string.code_logout), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor edit = SP.edit();
                    edit.putString("PaymentAmount", "");
                    edit.remove("UserID");
                    edit.remove("UserFirstname");
                    edit.remove("UserLastname");
                    edit.remove("UserEmail");
                    edit.remove("UserMobile");
                    edit.remove("UserMobileVerified");
                    edit.remove("UserPaymentVerified");
                    edit.remove("UserLicenceVerified");
                    edit.remove("UserBalance");
                    edit.remove("UserMinutesBalance");
                    edit.remove("UserAvatar");
                    edit.remove("UserLicenceImages");
                    edit.remove("RentalsTable");
                    edit.remove("PaymentsTable");
                    edit.remove("PaymentAmount");
                    edit.remove("UserDisability");
                    // commit stores the removals synchronously before LoginActivity replaces this
                    // screen, so the login screen reads preferences without the removed user.
                    edit.commit();

                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    LoginActivity fragment01 = new LoginActivity();
                    transaction01.replace(R.id.content_fragment, fragment01);
                    transaction01.commit();
                }
            });

            final AlertDialog dialogDis = builderDis.create();
            dialogDis.setTitle(getResources().getString(R.string.code_blocked));
            dialogDis.setMessage(getResources().getString(R.string.code_blocked_text));
            dialogDis.setIcon(R.drawable.user_not_found);
            dialogDis.setCancelable(false);
            dialogDis.show();
            // Replacing the neutral button's listener after show() stops the dialog from
            // dismissing itself on that tap, and wantToCloseDialog is always false, so the dialog
            // stays open. Without CALL_PHONE, a tap only requests the permission with request code
            // 10; a later tap, once the permission is granted, places the call.
            dialogDis.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + "+15550100000"));
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 10);
                    } else {
                        try {
                            startActivity(callIntent);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                    Boolean wantToCloseDialog = false;
                    if (wantToCloseDialog)
                        dialogDis.dismiss();
                }
            });
        }
    }

    /**
     * Formats a minute count as localized text with singular or plural units. Integer division and
     * remainder split the count: 125 gives 2 hours and 5 minutes, producing "2 " + text_hours + "
     * " + text_and + " 5 " + text_minutes. 60 gives "1 " + text_hour, and 0 gives "0 " +
     * text_minutes.
     */
    public String calcTime(int time) {
        Log.wtf("Minutes Balance", String.valueOf(time));

        int hours = (int) Math.floor(time / 60);
        int minutes = (int) Math.floor(time % 60);

        Log.wtf("Hours", String.valueOf(hours));
        Log.wtf("Minutes", String.valueOf(minutes));

        String toReturn;

        String text_hour = getResources().getString(R.string.text_hour);
        String text_hours = getResources().getString(R.string.text_hours);
        String text_minute = getResources().getString(R.string.text_minute);
        String text_minutes = getResources().getString(R.string.text_minutes);
        String text_and = getResources().getString(R.string.text_and);

        // The hour unit and the minute unit are chosen separately, so 61 produces "1 " + text_hour
        // + " " + text_and + " 1 " + text_minute.
        if (hours > 0) {
            if (hours == 1) {
                if (minutes == 0) {
                    toReturn = hours + " " + text_hour;
                } else if (minutes == 1) {
                    toReturn = hours + " " + text_hour + " " + text_and + " " + minutes + " " + text_minute;
                } else {
                    toReturn = hours + " " + text_hour + " " + text_and + " " + minutes + " " + text_minutes;
                }
            } else {
                if (minutes == 0) {
                    toReturn = hours + " " + text_hours;
                } else if (minutes == 1) {
                    toReturn = hours + " " + text_hours + " " + text_and + " " + minutes + " " + text_minute;
                } else {
                    toReturn = hours + " " + text_hours + " " + text_and + " " + minutes + " " + text_minutes;
                }
            }
        } else {
            if (minutes == 1) {
                toReturn = minutes + " " + text_minute;
            } else {
                toReturn = minutes + " " + text_minutes;
            }
        }

        Log.wtf("To return", toReturn);

        return toReturn;
    }

    /**
     * Returns true only when an active network exists and reports connected. Any exception, such
     * as a missing context, yields false, so callers treat it as offline.
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // if no network is available networkInfo will be null
            // otherwise check if we are connected
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts disabled as the number 0 to /api/driver/{UserID}/set_disability. A non-zero count
     * stores UserDisability "0" locally. A zero count, a network error or no network at all shows
     * a dialog that cannot be cancelled, whose OK button opens MapActivity. A JSONException in the
     * response is only printed.
     */
    public void enableDriver() {
        if (isNetworkAvailable()) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            String UserID = SP.getString("UserID", "");

            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = enc_url + "/api/driver/" + UserID + "/set_disability";
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("disabled", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (!response.getString("count").toString().equals("0")) {
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor edit = SP.edit();
                            edit.putString("UserDisability", "0");

                            edit.apply();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    MapActivity fragment01 = new MapActivity();
                                    transaction01.replace(R.id.content_fragment, fragment01);
                                    transaction01.commit();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.setTitle(getResources().getString(R.string.code_rental_fail));
                            dialog.setMessage(getResources().getString(R.string.code_connect_to_bt_network));
                            dialog.setIcon(R.drawable.map);
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                            transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            MapActivity fragment01 = new MapActivity();
                            transaction01.replace(R.id.content_fragment, fragment01);
                            transaction01.commit();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setTitle(getResources().getString(R.string.code_rental_fail));
                    dialog.setMessage(getResources().getString(R.string.code_connect_to_bt_network));
                    dialog.setIcon(R.drawable.map);
                    dialog.setCancelable(false);
                    dialog.show();
                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String credentials = enc_username + ":" + enc_password;
                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };
            RequestQueue requestQueue = requestQueue(getContext());
            requestQueue.add(jsonRequest);
        } else {
            // Without a network, the same failure dialog is shown and no request is sent.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    MapActivity fragment01 = new MapActivity();
                    transaction01.replace(R.id.content_fragment, fragment01);
                    transaction01.commit();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.code_rental_fail));
            dialog.setMessage(getResources().getString(R.string.code_connect_to_bt_network));
            dialog.setIcon(R.drawable.map);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    // Complete the new rentas
    public void completeNewRental() {
        // Runs enableDriver first, but both are independent asynchronous requests, so the rental
        // may be created before the disability update returns. The POST to /api/rental/add carries
        // StationID, VehicleID and UserID from preferences. A first rental id other than "0" shows
        // success and opens RentalsActivity after 3 s. An id of "0" only closes the progress
        // dialog. Once the screen has left its activity, an answer only closes the progress dialog.
        if (isNetworkAvailable()) {
            enableDriver();

            // Get user's id
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

            String UserID = SP.getString("UserID", "");

            String VehicleID = SP.getString("VehicleID", "");

            String StationID = SP.getString("StationID", "");

            // Both the response and the error callbacks dismiss this dialog first, so every answer
            // clears it; with no network, the method ends before creating it.
            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

            // Get the dates
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = df.format(Calendar.getInstance().getTime());

            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = enc_url + "/api/rental/add";
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("start_station_id", StationID.toString());
                jsonBody.put("vehicle_id", VehicleID.toString());
                jsonBody.put("driver_id", UserID.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progress.dismiss();
                    if (!isAdded()) {
                        return;
                    }

                    try {
                        if (!response.getJSONArray("rentals").getJSONObject(0).getString("id").toString().equals("0")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            final AlertDialog dialog = builder.create();
                            dialog.setTitle(getResources().getString(R.string.code_new_rental_complete));
                            dialog.setMessage(getResources().getString(R.string.code_new_rental_vehicle_unlocked));
                            dialog.setIcon(R.drawable.complete);
                            dialog.show();

                            // The success dialog has no buttons. This delayed runnable closes it
                            // after 3 s and swaps in RentalsActivity.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    if (!isAdded()) {
                                        return;
                                    }

                                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    RentalsActivity fragment01 = new RentalsActivity();
                                    transaction01.replace(R.id.content_fragment, fragment01);
                                    transaction01.commit();

                                }
                            }, 3000);
                        }
                    } catch (JSONException e) {
                        // A JSONException is reported with the geofence message, so any response
                        // lacking a rentals array with an id shows that text for 6 s.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        final AlertDialog dialog = builder.create();
                        dialog.setTitle(getResources().getString(R.string.code_rental_fail));
                        dialog.setMessage(getResources().getString(R.string.code_in_geofences));
                        dialog.setIcon(R.drawable.user_not_found);
                        dialog.show();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 6000);

                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // A network failure shows the connection-error dialog, which closes itself
                    // after 3 s without changing screens.
                    progress.dismiss();
                    if (!isAdded()) {
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    final AlertDialog dialog = builder.create();
                    dialog.setTitle(getResources().getString(R.string.code_rental_fail));
                    dialog.setMessage(getResources().getString(R.string.code_connection_error));
                    dialog.setIcon(R.drawable.user_not_found);
                    dialog.show();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 3000);

                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String credentials = enc_username + ":" + enc_password;
                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f)); // a retried POST could open a second rental
            RequestQueue requestQueue = requestQueue(getContext());
            requestQueue.add(jsonRequest);
        }
    }

    // Complete a rental
    public void completeRental(String theID) {
        // Closes rental theID by posting end_date, the device's local time in yyyy-MM-dd HH:mm:ss
        // form, and end_station_id from preferences to /api/rental/{theID}/edit. A first rental id
        // other than "0" shows completion and then RentalsActivity after 3 s. The "reserved" check
        // is reached only when that id is "0"; it then shows the no-empty-spots message and
        // MapActivity after 3 s. Once the screen has left its activity, an answer only closes the
        // progress dialog, and a pending switch of screens is dropped.
        if (isNetworkAvailable()) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

            String StationID = SP.getString("StationID", "");

            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

            // Get the dates
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = df.format(Calendar.getInstance().getTime());

            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = enc_url + "/api/rental/" + theID + "/edit";
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("end_date", currentTime.toString());
                jsonBody.put("end_station_id", StationID.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    progress.dismiss();
                    if (!isAdded()) {
                        return;
                    }
                    try {
                        if (!response.getJSONArray("rentals").getJSONObject(0).getString("id").toString().equals("0")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            final AlertDialog dialog = builder.create();
                            dialog.setTitle(getResources().getString(R.string.code_rental_completed));
                            dialog.setMessage(getResources().getString(R.string.code_rental_completed_thank_you));
                            dialog.setIcon(R.drawable.complete);
                            dialog.show();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    if (!isAdded()) {
                                        return;
                                    }

                                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    RentalsActivity fragment01 = new RentalsActivity();
                                    transaction01.replace(R.id.content_fragment, fragment01);
                                    transaction01.commit();
                                }
                            }, 3000);
                        } else if (response.getString("count").equals("reserved")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            final AlertDialog dialog = builder.create();
                            dialog.setTitle(getResources().getString(R.string.code_rental_not_completed));
                            dialog.setMessage(getResources().getString(R.string.code_no_empty_spots));
                            dialog.setIcon(R.drawable.user_not_found);
                            dialog.show();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    if (!isAdded()) {
                                        return;
                                    }

                                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    MapActivity fragment01 = new MapActivity();
                                    transaction01.replace(R.id.content_fragment, fragment01);
                                    transaction01.commit();
                                }
                            }, 3000);
                        }
                    } catch (JSONException e) {
                        // A response with no rentals array, or one missing the id, lands here and
                        // shows the geofence message for 6 s; a network error instead shows the
                        // connection error for 3 s.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        final AlertDialog dialog = builder.create();
                        dialog.setTitle(getResources().getString(R.string.code_complete_rental_fail));
                        dialog.setMessage(getResources().getString(R.string.code_in_geofences));
                        dialog.setIcon(R.drawable.user_not_found);
                        dialog.show();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 6000);

                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();
                    if (!isAdded()) {
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    final AlertDialog dialog = builder.create();
                    dialog.setTitle(getResources().getString(R.string.code_complete_rental_fail));
                    dialog.setMessage(getResources().getString(R.string.code_connection_error));
                    dialog.setIcon(R.drawable.user_not_found);
                    dialog.show();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 3000);

                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String credentials = enc_username + ":" + enc_password;
                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };
            RequestQueue requestQueue = requestQueue(getContext());
            requestQueue.add(jsonRequest);
        }
    }

    /**
     * Caches the whole geofence response as a JSON string under Geofences when its count is not
     * "0". A zero count, a parse failure or a network error removes the key, so readers find
     * either the latest non-empty response or no entry at all. show_deleted_stations is sent as
     * "NO".
     */
    public void getGeofences() {
        if (isNetworkAvailable()) {
            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = enc_url + "/api/geofence";
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("show_deleted_stations", "NO");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Check count
                        if (!response.getString("count").toString().equals("0")) {

                            try {

                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor edit = SP.edit();

                                // The full response is stored as one string that readers must
                                // parse again. apply writes it asynchronously, while the removal
                                // paths use commit.
                                edit.putString("Geofences", response.toString());
                                edit.apply();

                            } catch (Exception e) {

                            }
                        } else {
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor edit = SP.edit();
                            edit.remove("Geofences");
                            edit.commit();
                        }
                    } catch (JSONException e) {

                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor edit = SP.edit();
                        edit.remove("Geofences");
                        edit.commit();

                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor edit = SP.edit();
                        edit.remove("Geofences");
                        edit.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String credentials = enc_username + ":" + enc_password;
                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };
            RequestQueue requestQueue = requestQueue(getContext());
            requestQueue.add(jsonRequest);
        }
    }

    // Check if the user has ongoing rentals
    public void checkUserRentals() {
        // Asks /api/rental for this driver's rentals, with end_station_id sent as the string
        // "null". It stores the first rental's id in TheRentalID, or "0" when the count is "0". On
        // a network error, TheRentalID keeps its previous value, which is "-1" after onCreate.
        if (isNetworkAvailable()) {
            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = enc_url + "/api/rental";
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("driver_id", SP.getString("UserID", "0"));
                jsonBody.put("end_station_id", "null");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor edit = SP.edit();

                        // Check count
                        if (!response.getString("count").toString().equals("0")) {
                            // Only the first rental's id is kept, even when several are returned.
                            edit.putString("TheRentalID", response.getJSONArray("rentals").getJSONObject(0).getString("id").toString());
                        } else {
                            edit.putString("TheRentalID", "0");
                        }
                        edit.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String credentials = enc_username + ":" + enc_password;
                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };
            RequestQueue requestQueue = requestQueue(getContext());
            requestQueue.add(jsonRequest);
        }
    }

    /**
     * Sends the stored latitude and longitude, or "0" when none are stored, with lock_type "car"
     * to /api/station/info/get_station_info. The response is cached under StationsInfo with the
     * same store-or-remove rule as getGeofences.
     */
    public void getStationsInfo() {
        if (isNetworkAvailable()) {
            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = enc_url + "/api/station/info/get_station_info";
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("lat", SP.getString("latitude", "0"));
                jsonBody.put("lng", SP.getString("longitude", "0"));
                jsonBody.put("lock_type", "car");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Check count
                        if (!response.getString("count").toString().equals("0")) {

                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor edit = SP.edit();
                            edit.putString("StationsInfo", response.toString());
                            edit.apply();

                        } else {
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor edit = SP.edit();
                            edit.remove("StationsInfo");
                            edit.commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor edit = SP.edit();
                        edit.remove("StationsInfo");
                        edit.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String credentials = enc_username + ":" + enc_password;
                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };
            RequestQueue requestQueue = requestQueue(getContext());
            requestQueue.add(jsonRequest);
        }
    }

    /**
     * Backed by the very list passed to its constructor, so the adapter sees addDevice's additions
     * once addDevice calls notifyDataSetChanged. Item ids are the list positions, and each row
     * shows its device's address.
     */
    class DeviceAdapter extends BaseAdapter {
        Context context;
        List<BluetoothDevice> devices;
        LayoutInflater inflater;

        public DeviceAdapter(Context context, List<BluetoothDevice> devices) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewGroup vg;

            if (view != null) {
                vg = (ViewGroup) view;
            } else {
                vg = (ViewGroup) inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }

            BluetoothDevice device = devices.get(position);
            ((TextView) vg.findViewById(android.R.id.text1)).setText(device.getAddress());
            return vg;
        }
    }

    /**
     * Loads one image from the first URL argument and ignores any others. The download and decode
     * run in doInBackground, and any failure there leaves the result null. The stream is closed
     * either way.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mIcon11;
        }

        /**
         * Runs after the background work and sets the result, which may be null, on the ImageView
         * given to the constructor.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

}
