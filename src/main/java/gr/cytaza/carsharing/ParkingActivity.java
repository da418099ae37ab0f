/*
 * Runs the parking screen for one rental: it fetches the rental and then its vehicle from the REST
 * API, connects to the vehicle's lock over Bluetooth and sends it lock commands. Control flows
 * onCreateView → findTheVehicle (GET /api/rental/{id}) → getVehicleTAG (GET
 * /api/vehicle/{vehicle_id}) → service_init and a wait on connectedStatus → getTheKey →
 * setVisibilities. The unlock button runs getTheKey, then doTheUnlock, then a wait on mLockState.
 * The key request must go out before the status or unlock command, since both are built from
 * omni_key. The steps share fields inherited from MyFragment (mService, omni_key, got_status,
 * mLockState), and the waits are timed Handler posts rather than callbacks.
 */
package gr.cytaza.carsharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pritazo.linkaapikit.module.helpers.LogHelper;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingActivity extends MyFragment {

    /**
     * Tag from the /api/vehicle reply; it stays null until getVehicleTAG gets a non-"0" vehicle,
     * and onResume checks it before refilling the device list.
     */
    public String VehicleTag;
    /**
     * These three views are always set together in one of two sets: unlocktext with
     * btn_toggle_lock visible, or locktext alone with the button gone.
     */
    public TextView unlocktext, locktext;
    public Button btn_toggle_lock;
    /** Runs the lock waits, so that onDestroy can stop them. */
    final Handler pollHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        View view = inflater.inflate(R.layout.activity_parking, container, false);

        unlocktext = (TextView) view.findViewById(R.id.unlocktext);
        locktext = (TextView) view.findViewById(R.id.locktext);
        btn_toggle_lock = (Button) view.findViewById(R.id.btn_toggle_lock);

        // get the rental id argument
        String rentalID = "";
        Bundle bundle = this.getArguments();
        // With no arguments rentalID stays "", so the URL ends in "/api/rental/"; with arguments
        // but no "rentalID" key it becomes "0".
        if (bundle != null) {
            rentalID = bundle.getString("rentalID", "0");
        }

        // Ask for permissions
        getBTPermissions();

        // set bluetooth
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device without Bluetooth, which gets the same dialog.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // With Bluetooth only off, the dialog does not stop the rest of onCreateView; the
            // vehicle lookup still runs, and only pressing OK leaves for the rentals list.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    RentalsActivity fragment01 = new RentalsActivity();
                    transaction01.replace(R.id.content_fragment, fragment01);
                    transaction01.commit();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.code_complete_rental_fail));
            dialog.setMessage(getResources().getString(R.string.code_connect_to_bt));
            dialog.setIcon(R.drawable.bluetooth);
            dialog.show();
        }
        // Without an adapter there is no lock to look for: the screen stops here, under the dialog.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            return view;
        }


        //find vehicle
        findTheVehicle(rentalID, view);

        Button backButton = (Button) view.findViewById(R.id.btn_back_to_rentals);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // No addToBackStack call is made, so the back key does not return to this screen
                // after the swap.
                FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                RentalsActivity fragment01 = new RentalsActivity();
                transaction01.replace(R.id.content_fragment, fragment01);
                transaction01.commit();
            }
        });

        // Same view as btn_toggle_lock, since both are found by R.id.btn_toggle_lock.
        Button unlockButton = (Button) view.findViewById(R.id.btn_toggle_lock);
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both calls return at once and only schedule work: the key request goes out at
                // +100 ms and the unlock at +1000 ms, which keeps them in that order.
                getTheKey();
                doTheUnlock();

                // The dialog is dismissed when mLockState becomes true; if it does not within
                // LOCK_WAIT_MS, the poll stops, the unlock button comes back and the user is told.
                final ProgressDialog progressLock = ProgressDialog.show(getContext(), getResources().getString(R.string.code_unlocking), getResources().getString(R.string.code_please_wait_hands));

                // A one-element array lets the anonymous Runnable change a counter that a captured
                // local could not. LOCK_WAIT_MS / 1200 is integer division, so if it were 6000 the
                // poll would give up on the 5th check.
                final int[] countTries = {0};
                // Using pollHandler means onDestroy's removeCallbacksAndMessages(null) also
                // cancels this poll.
                final Handler lockHandler = pollHandler;
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        countTries[0]++;
                        // On success the views keep the locktext-only state that doTheUnlock set;
                        // only the timeout branch switches them back.
                        if (mLockState == true) {
                            progressLock.dismiss();
                        } else if (countTries[0] >= LOCK_WAIT_MS / 1200) {
                            progressLock.dismiss();
                            unlocktext.setVisibility(View.VISIBLE);
                            locktext.setVisibility(View.GONE);
                            btn_toggle_lock.setVisibility(View.VISIBLE);
                            lockNotAnswering();
                        } else {
                            // Polls every 1200 ms after a first check at 500 ms (checks at 0.5,
                            // 1.7, 2.9, 4.1 s...), so a state change at 3 s is seen at 4.1 s.
                            lockHandler.postDelayed(this, 1200);
                        }

                    }
                };
                // The first check at 500 ms comes before doTheUnlock sends its command at 1000 ms,
                // so it cannot yet see that command's result, though it still counts as a try.
                lockHandler.postDelayed(r, 500);
            }
        });
        return view;
    }


    /**
     * Posted on its own Handler rather than pollHandler, so onDestroy's removeCallbacksAndMessages
     * leaves this send queued.
     */
    public void doTheUnlock() {
        Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogHelper.e("++ UnlockTheVehicle ++", "SEND UNLOCK SIGNAL");
                // omni_key must already hold the key returned for the Carsharing.key() request;
                // the 1 s delay is what gives that reply time to arrive.
                byte[] cmd = Carsharing.unlock(omni_key);
                sendCommand(cmd);
                // The views switch as soon as the command is sent, before any reply; the click
                // listener's poll switches them back if mLockState stays false.
                unlocktext.setVisibility(View.GONE);
                locktext.setVisibility(View.VISIBLE);
                btn_toggle_lock.setVisibility(View.GONE);

            }
        }, 1000);
    }

    public void findTheVehicle( String rentalid, View v) {

        // With no network nothing happens: no progress dialog, no request and no message.
        if (isNetworkAvailable()) {
            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_searching_vehicle), getResources().getString(R.string.code_please_wait));

            // get api_url from secure preferences
            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            // For example, rentalID "42" gives "<api_url>/api/rental/42".
            String url = enc_url + "/api/rental/" + rentalid;
            // Request a json response from the provided URL.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progress.dismiss();
                            try {
                                // Only the first element of "rentals" is read; an empty array
                                // throws JSONException, which tells the user the vehicle was not
                                // found.
                                if (!response.getJSONArray("rentals").getJSONObject(0).getString("id").toString().equals("0")) {
                                    // v is passed on so that getVehicleTAG can find the
                                    // new_devices list in this fragment's layout.
                                    getVehicleTAG(response.getJSONArray("rentals").getJSONObject(0).getString("vehicle_id").toString(),v);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                new AlertDialog.Builder(getActivity()).setTitle(R.string.code_vehicle_find_failure)
                                        .setMessage(R.string.code_please_try_again).setPositiveButton(R.string.code_ok, null).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();

                    // The dialog has no buttons; the post below closes it after 3000 ms.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    final AlertDialog dialog = builder.create();
                    dialog.setTitle(getResources().getString(R.string.code_vehicle_find_failure));
                    dialog.setMessage(getResources().getString(R.string.code_error_network));
                    dialog.setIcon(R.drawable.user_not_found);
                    dialog.show();

                    new Handler().postDelayed(new Runnable() {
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

                    // get credentials from secure preferences
                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");

                    String credentials = enc_username + ":" + enc_password;
                    String auth = "Basic "
                            + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };
            // Add the request to the RequestQueue.
            RequestQueue requestQueue = requestQueue(getContext());
            requestQueue.add(jsonRequest);
        }

    }


    /**
     * Sends the key request 100 ms after the call on a new main-thread Handler. Later steps that
     * need omni_key schedule themselves after it: doTheUnlock at +1000 ms and, in getVehicleTAG,
     * setVisibilities at +1000 ms.
     */
    public void getTheKey() {
        Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                LogHelper.e("++ UnlockTheVehicle ++", "GET THE KEY");
                clearQueue();                                               // clear command Queue before giving commands
                byte[] cmd = Carsharing.key();
                sendCommand(cmd);
            }
        }, 100);

    }

    /**
     * Asks the lock for its status and, once the reply is in, shows the unlock button when its
     * lock bit (0x01 of got_status_value) is set, or the locked text when it is clear.
     */
    public void setVisibilities() {

        // The status command goes out at once with whatever omni_key holds; the first check of the
        // reply comes 1500 ms later.
        byte[] cmd = Carsharing.status(omni_key);
        sendCommand(cmd);

        final int[] getStateTries = {0};
        final Handler lockHandler = pollHandler;
        Runnable r = new Runnable() {
            @Override
            public void run() {

                // Only bit 0x01 is tested: got_status_value 0x03 gives 0x03 & 0x01 = 1 and the
                // unlock views, while 0x02 gives 0 and the locked text.
                if (got_status == 1 && (got_status_value & 0x01) == 1) {
                    unlocktext.setVisibility(View.VISIBLE);
                    locktext.setVisibility(View.GONE);
                    btn_toggle_lock.setVisibility(View.VISIBLE);
                } else if (got_status == 1) {
                    unlocktext.setVisibility(View.GONE);
                    locktext.setVisibility(View.VISIBLE);
                    btn_toggle_lock.setVisibility(View.GONE);
                } else if (++getStateTries[0] < LOCK_WAIT_MS / 500) {
                    // Until the status reply arrives this retries every 500 ms, for up to
                    // LOCK_WAIT_MS.
                    lockHandler.postDelayed(this, 500);
                } else {
                    lockNotAnswering();
                }

            }
        };
        lockHandler.postDelayed(r, 1500);


    }

    /**
     * Second lookup, started from findTheVehicle's reply: GET /api/vehicle/{vehicle_id}, using the
     * same dialogs and Basic auth headers, and with nothing done when there is no network.
     */
    public void getVehicleTAG(String vehicle_id, View v) {

        if (isNetworkAvailable()) {
            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_searching_vehicle), getResources().getString(R.string.code_please_wait));

            // get api_url from secure preferences
            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = enc_url + "/api/vehicle/" + vehicle_id;
            // Request a json response from the provided URL.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url,
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progress.dismiss();
                            try {
                                if (!response.getJSONArray("vehicles").getJSONObject(0).getString("id").toString().equals("0")) {

                                    // get the VehicleTAG
                                    VehicleTag = response.getJSONArray("vehicles").getJSONObject(0).getString("tag").toString();

                                    // This second dialog shadows the first and is dismissed only
                                    // after the connection succeeds and setVisibilities is
                                    // scheduled, or the wait for it ends; if mService is already
                                    // set it is never dismissed.
                                    final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_searching_vehicle), getResources().getString(R.string.code_please_wait));

                                    //populate findings in List
                                    populateList((ListView) v.findViewById(R.id.new_devices), VehicleTag);

                                    // bind to service
                                    if (mService == null) {
                                        service_init();

                                        // initialize connection timer
                                        final int[] countTries = {0};
                                        // Posting on pollHandler lets onDestroy cancel the wait,
                                        // like the unlock and status polls.
                                        final Handler connectionHandler = pollHandler;
                                        Runnable connectionRunnable = new Runnable() {
                                            @Override
                                            public void run() {

                                                // Checks every 500 ms, for up to LOCK_WAIT_MS,
                                                // until connectedStatus is true; then key at +100 ms
                                                // and status at +1000 ms.
                                                if (connectedStatus == true) {
                                                    getTheKey();


                                                    // Also on pollHandler. The 1000 ms delay puts the
                                                    // status command after the key request, which
                                                    // getTheKey sends at +100 ms.
                                                    pollHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            setVisibilities();
                                                            progress.dismiss();

                                                        }
                                                    }, 1000);

                                                } else if (++countTries[0] < LOCK_WAIT_MS / 500) {
                                                    connectionHandler.postDelayed(this, 500);
                                                } else {
                                                    progress.dismiss();
                                                    lockNotAnswering();
                                                }
                                            }
                                        };
                                        // The first check runs 100 ms after service_init returns.
                                        connectionHandler.postDelayed(connectionRunnable, 100);

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                new AlertDialog.Builder(getActivity()).setTitle(R.string.code_vehicle_find_failure)
                                        .setMessage(R.string.code_please_try_again).setPositiveButton(R.string.code_ok, null).show();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    final AlertDialog dialog = builder.create();
                    dialog.setTitle(getResources().getString(R.string.code_vehicle_find_failure));
                    dialog.setMessage(getResources().getString(R.string.code_error_network));
                    dialog.setIcon(R.drawable.user_not_found);
                    dialog.show();

                    new Handler().postDelayed(new Runnable() {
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

                    // get credentials from secure preferences
                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");

                    String credentials = enc_username + ":" + enc_password;
                    String auth = "Basic "
                            + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };
            // Add the request to the RequestQueue.
            RequestQueue requestQueue = requestQueue(getContext());
            requestQueue.add(jsonRequest);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // VehicleTag is still null on the first resume, because the vehicle request has not
        // answered by then, so this only refills the list after a later resume.
        if (VehicleTag != null) {
            LogHelper.e("++ onResume ++", "VehicleTag");
            populateList((ListView) getView().findViewById(R.id.new_devices), VehicleTag);
        }

    }

    @Override
    public void onPause() {
        // onPause, onStop and onDestroy all call disconnect, so one teardown can call it up to
        // three times. onResume does not reconnect; it only refills the list.
        if (mService != null) {
            mService.disconnect();
        }
        super.onPause();
    }


    @Override
    public void onStop() {
        if (mService != null) {
            mService.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mService != null) {
            mService.disconnect();
        }
        // Clears every pending post on pollHandler: the unlock and status polls, the connection
        // wait and the delayed setVisibilities. Runnables posted on the new Handlers in getTheKey,
        // doTheUnlock and the error dialogs are not affected.
        pollHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Tells the user that the lock did not answer within LOCK_WAIT_MS. */
    void lockNotAnswering() {
        // showAlert is the superclass's helper; it is called with a title, a message and an icon
        // resource.
        showAlert(R.string.code_connection_error, R.string.code_connect_to_bt, R.drawable.bluetooth);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network, which gives false; a
        // connected network is not checked for internet access.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
