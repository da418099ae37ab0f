/*
 * Drives the return of a rented vehicle. On creation it checks Bluetooth, then fetches the rental
 * and the vehicle over REST to learn the vehicle's tag, lists that tag and starts the Bluetooth
 * service. A swipe then runs a chain of callbacks in which each step starts the next only on
 * success: a geofence check with the saved coordinates, a log entry on the server, a key and
 * status exchange over Bluetooth, a charging check, the lock command, and finally completeRental
 * once mLockStateFree turns true. The Bluetooth steps read inherited state (omni_key, got_status,
 * got_status_value, mLockStateFree) by polling it with delayed runnables on pollHandler rather
 * than blocking, so onDestroy can cancel those polls in one call. Every request goes through
 * Volley with Basic authentication built from the stored API credentials.
 */
package gr.cytaza.carsharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;
import com.pritazo.linkaapikit.module.helpers.LogHelper;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteRentalActivity extends MyFragment {
    /**
     * Created in lockTheVehicle just before checkTheLock starts, and dismissed by checkTheLock
     * when the status reply arrives or a wait runs out, so the two methods share it.
     */
    public ProgressDialog progressLockCheck;
    /**
     * Tag of the vehicle from the vehicle lookup; it stays null until getVehicleTAG succeeds, and
     * onResume uses it to refill the device list.
     */
    public String VehicleTag;
    /**
     * Counts the 300 ms runs of checkTheLock that found no key yet; lockTheVehicle resets it to 0
     * so each lock attempt gets the full wait.
     */
    public int countChargeTries = 0;
    /** Runs the lock waits, so that onDestroy can stop them. */
    final Handler pollHandler = new Handler();

    /**
     * Builds the screen and starts the lookup chain of rental, then vehicle, then Bluetooth
     * service; the return itself starts only from the swipe button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getGPSPermissions();

        View view = inflater.inflate(R.layout.activity_completerental, container, false);

        final EditText email = view.findViewById(R.id.input_email);
        final EditText password = view.findViewById(R.id.input_password);

        // Get Arguments
        String rentalID = "";

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // With no "rentalID" argument the id becomes "0"; with no arguments at all it stays
            // "", and findTheVehicle then requests the rental path with an empty id.
            rentalID = bundle.getString("rentalID", "0");
        }

        getBTPermissions();

        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, which get the same dialog.
        // When Bluetooth is off or missing, the dialog's OK button returns to the rentals list.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // Dismiss the Dialog
                            dialog.dismiss();

                            FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                            transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            Fragment fragment01 = new RentalsActivity();
                            transaction01.replace(R.id.content_fragment, fragment01);
                            transaction01.commit();
                        }
                    });

            //Creating dialog box
            AlertDialog dialog = builder.create();

            dialog.setTitle(getResources().getString(R.string.code_complete_rental_fail));
            dialog.setMessage(getResources().getString(R.string.code_connect_to_bt));
            dialog.setIcon(R.drawable.bluetooth);
            dialog.show();
        }

        // mBtAdapter is an inherited field. When it is null the method returns here, so no lookup
        // runs and neither button gets a listener, though the Bluetooth dialog above has already
        // been shown.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            // Device does not support Bluetooth
            return view;
        }

        // Runs the rental lookup in the background; its reply calls getVehicleTAG, which fills the
        // device list and starts the Bluetooth service.
        findTheVehicle(rentalID, view);

        checkLocation();

        Button backToRentals = view.findViewById(R.id.btn_backtorentals);
        backToRentals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                Fragment fragment01 = new RentalsActivity();
                transaction01.replace(R.id.content_fragment, fragment01);
                transaction01.commit();
            }
        });

        // A swipe calls isInGeofences, which leads through SetLog and lockTheVehicle to the lock.
        // toggleState right after puts the button back to inactive, so an attempt that fails can
        // be swiped again.
        final SwipeButton enableButton = (SwipeButton) view.findViewById(R.id.swipe_btn);
        enableButton.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                if (active) {
                    isInGeofences();
                    enableButton.toggleState();
                }
            }
        });
        // The button starts disabled, so swiping does nothing until it is enabled.
        enableButton.setEnabled(false);

        return view;
    }

    /**
     * Asks the server whether the saved position lies inside a station's geofence. A nonzero count
     * stores the station id as "StationID" and calls SetLog; a zero count shows a dialog whose OK
     * opens the map. Without a network nothing is requested or shown, so the swipe has no visible
     * effect.
     */
    public void isInGeofences() {
        if (isNetworkAvailable()) {
            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_searching_station),
                    getResources().getString(R.string.code_please_wait));

            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Coordinates come from the default preferences as strings; if none were saved, both
            // are "" and that is what the server receives.
            String lat = SP.getString("latitude", "");
            String lng = SP.getString("longitude", "");

            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = enc_url + "/api/position/in_geofence";

            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("lat", lat.toString());
                jsonBody.put("lng", lng.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The spinner is dismissed first in both listeners, so it never stays up after
                    // the request ends.
                    progress.dismiss();

                    try {
                        // getString turns a numeric count into text, so both a JSON 0 and the
                        // string "0" mean no station was found.
                        if (!response.getString("count").toString().equals("0")) {
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor edit = SP.edit();
                            edit.putString("StationID", response.getJSONObject("station").getString("id").toString());
                            // apply updates the in-memory preferences at once, so SetLog, called
                            // on the next line, already reads the new StationID.
                            edit.apply();

                            SetLog();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setPositiveButton(getResources().getString(R.string.code_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Dismiss the Dialog
                                            dialog.dismiss();

                                            FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                            transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                            Fragment fragment01 = new MapActivity();
                                            transaction01.replace(R.id.content_fragment, fragment01);
                                            transaction01.commit();
                                        }
                                    });

                            //Creating dialog box
                            AlertDialog dialog = builder.create();

                            dialog.setTitle(getResources().getString(R.string.code_complete_rental_fail));
                            dialog.setMessage(getResources().getString(R.string.code_move_to_nearest_sation));
                            dialog.setIcon(R.drawable.map);
                            dialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    final AlertDialog dialog = builder.create();

                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                    String lat = SP.getString("latitude", "");
                    String lng = SP.getString("longitude", "");

                    dialog.setTitle(getResources().getString(R.string.code_complete_rental_fail));
                    // On a request error the dialog shows the coordinates that were sent as "lat /
                    // lng" and closes itself after 3 s without leaving the screen.
                    dialog.setMessage(lat.toString() + " / " + lng.toString());
                    dialog.setIcon(R.drawable.user_not_found);
                    dialog.show();
                    // Hide after some seconds
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    };

                    handler.postDelayed(runnable, 3000);

                    error.printStackTrace();
                }
            }) {
                // Each request carries Basic authentication: the stored user name and password are
                // joined as "user:password", then Base64-encoded without line breaks, and a JSON
                // content type is added.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String creds = String.format("%s:%s", enc_username, enc_password);
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };

            // The app's one shared request queue takes the request.
            RequestQueue queue = requestQueue(getContext());
            queue.add(jsonRequest);
        }
    }

    /**
     * Records on the server that the return has started, using the station, driver and vehicle ids
     * from the default preferences, each "" if unset. A nonzero count in the reply calls
     * lockTheVehicle. A zero count, a request error or no network all show the same non-cancelable
     * dialog, whose OK opens the map.
     */
    public void SetLog() {

        if (isNetworkAvailable()) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            String StationID = SP.getString("StationID", "");
            String UserID = SP.getString("UserID", "");
            String VehicleID = SP.getString("VehicleID", "");

            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = enc_url + "/api/log/add";

            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("station_id", StationID.toString());
                jsonBody.put("driver_id", UserID.toString());
                jsonBody.put("vehicle_id", VehicleID.toString());
                jsonBody.put("message", "Complete Rental Procedure Started (via app)");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Only a nonzero count from the log endpoint lets the Bluetooth part of
                        // the return begin.
                        if (!response.getString("count").toString().equals("0")) {
                            lockTheVehicle();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setPositiveButton(getResources().getString(R.string.code_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Dismiss the Dialog
                                            dialog.dismiss();

                                            FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                            transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                            Fragment fragment01 = new MapActivity();
                                            transaction01.replace(R.id.content_fragment, fragment01);
                                            transaction01.commit();
                                        }
                                    });

                            //Creating dialog box
                            AlertDialog dialog = builder.create();
                            dialog.setTitle(getResources().getString(R.string.code_complete_rental_fail));
                            dialog.setMessage(getResources().getString(R.string.code_connect_to_bt_network));
                            dialog.setIcon(R.drawable.map);
                            // Not cancelable, so the user has to press OK and is then taken to the
                            // map.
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
                    builder.setPositiveButton(getResources().getString(R.string.code_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismiss the Dialog
                                    dialog.dismiss();

                                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    Fragment fragment01 = new MapActivity();
                                    transaction01.replace(R.id.content_fragment, fragment01);
                                    transaction01.commit();
                                }
                            });

                    //Creating dialog box
                    AlertDialog dialog = builder.create();
                    dialog.setTitle(getResources().getString(R.string.code_complete_rental_fail));
                    dialog.setMessage(getResources().getString(R.string.code_connect_to_bt_network));
                    dialog.setIcon(R.drawable.map);
                    dialog.setCancelable(false);
                    dialog.show();

                    error.printStackTrace();
                }
            }) {
                // Same headers as the geofence request: Basic authentication from the stored
                // credentials and a JSON content type.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String creds = String.format("%s:%s", enc_username, enc_password);
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };

            RequestQueue queue = requestQueue(getContext());
            queue.add(jsonRequest);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Dismiss the Dialog
                            dialog.dismiss();

                            FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                            transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            Fragment fragment01 = new MapActivity();
                            transaction01.replace(R.id.content_fragment, fragment01);
                            transaction01.commit();
                        }
                    });

            //Creating dialog box
            AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.code_complete_rental_fail));
            dialog.setMessage(getResources().getString(R.string.code_connect_to_bt_network));
            dialog.setIcon(R.drawable.map);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Posts the key request 1 ms later on a Handler of its own, not pollHandler, so onDestroy does
     * not cancel it. checkTheLock and doTheLock wait for omni_key to stop being "0" after this
     * request.
     */
    public void getTheKey() {
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LogHelper.e("++ UnlockTheVehicle ++", "GET THE KEY");
                clearQueue();
                byte[] cmd = Carsharing.key();
                // The command bytes come from Carsharing.key() and go out through sendCommand
                // after clearQueue has run.
                sendCommand(cmd);
            }
        };

        handler.postDelayed(runnable, 1);
    }

    /**
     * Checks that the vehicle is charging before it locks. The first run is 300 ms after the call;
     * while omni_key is "0", the run calls checkTheLock again, which posts a new run instead of
     * recursing on the stack. Once a key exists it sends one status command and polls got_status.
     * A got_status_value of 0 or 1 stops the return with an unplugged dialog; any other value
     * calls doTheLock.
     */
    public void checkTheLock(final String theID) {
        final Handler handler = pollHandler;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Keeps rescheduling itself every 300 ms until omni_key is no longer "0"; after
                // LOCK_WAIT_MS without a key it closes progressLockCheck and tells the user.
                if (String.valueOf(omni_key).equals("0")) {
                    // The limit comes from integer division. For a 9000 ms wait it is 30, so runs
                    // 1 to 29 reschedule and run 30, about 9 s after the start, gives up.
                    if (++countChargeTries < LOCK_WAIT_MS / 300) {
                        checkTheLock(theID);
                    } else {
                        progressLockCheck.dismiss();
                        lockNotAnswering();
                    }
                } else {
                    // The key read above goes into the status command; its reply is then read back
                    // through got_status and got_status_value.
                    byte[] cmd = Carsharing.status(omni_key);
                    sendCommand(cmd);

                    // A one-element array lets the anonymous runnable increment the count, since
                    // Java captures only effectively final locals.
                    final int[] countTries = {0};
                    final Handler connectionHandler = pollHandler;
                    final Runnable connectionRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The status reply is read from got_status, which is set outside this
                            // method; until it equals 1 this runnable re-posts itself every 500
                            // ms, and progressLockCheck stays on screen for up to LOCK_WAIT_MS.
                            if (got_status == 1) {
                                // The check dialog closes as soon as a status reply is seen; the
                                // charging result is read a second later.
                                progressLockCheck.dismiss();

                                final Handler handler = pollHandler;
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Check charging status
                                        if (got_status_value == 0 || got_status_value == 1) {
                                            Log.wtf("CHARGE STATUS", "NOT IN CHARGE");

                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            final AlertDialog dialog = builder.create();
                                            dialog.setTitle(getResources().getString(R.string.code_vehicle_return_failure));
                                            dialog.setMessage(getResources().getString(R.string.code_not_in_plug));
                                            dialog.setIcon(R.drawable.unplugged);
                                            dialog.show();
                                            // Hide after some seconds
                                            final Handler handler = pollHandler;
                                            final Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialog.dismiss();

                                                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                    Fragment fragment01 = new RentalsActivity();
                                                    transaction01.replace(R.id.content_fragment, fragment01);
                                                    transaction01.commit();
                                                }
                                            };

                                            // The dialog closes after 3.5 s and the rentals list
                                            // replaces this screen. Both run on pollHandler, so
                                            // onDestroy cancels them if the screen goes away
                                            // first.
                                            handler.postDelayed(runnable, 3500);
                                        } else {
                                            Log.wtf("CHARGE STATUS", "IN CHARGE");

                                            doTheLock(theID);
                                        }
                                    }
                                };

                                handler.postDelayed(runnable, 1000);
                            } else if (++countTries[0] < LOCK_WAIT_MS / 500) {
                                connectionHandler.postDelayed(this, 500);
                            } else {
                                progressLockCheck.dismiss();
                                lockNotAnswering();
                            }
                        }
                    };

                    // The first look at got_status comes 100 ms after the status command is sent.
                    connectionHandler.postDelayed(connectionRunnable, 100);
                }
            }
        };

        handler.postDelayed(runnable, 300);
    }

    /**
     * Sends the lock command once a key exists, 300 ms after the call. With no key it asks for one
     * and reschedules itself every 300 ms, with no try count of its own, until omni_key changes or
     * onDestroy clears pollHandler.
     */
    public void doTheLock(final String theID) {
        final Handler handler = pollHandler;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Logs only whether a key exists, and writes "***" in place of the key itself.
                LogHelper.e("++ use omni_key ++", String.valueOf(omni_key).equals("0") ? "0" : "***");
                LogHelper.e("++ LockTheVehicle ++", "SEND LOCK SIGNAL");

                if (String.valueOf(omni_key).equals("0")) {
                    getTheKey();
                    LogHelper.e("++ LockTheVehicle ++", "RUN FUNCTION AGAIN doTheLock()");
                    doTheLock(theID);
                } else {
                    byte[] cmd = Carsharing.lock(omni_key);
                    sendCommand(cmd);

                    // The lock command is sent once; completeDoTheLock then waits for the lock
                    // state to confirm it.
                    completeDoTheLock(theID);
                }
            }
        };

        handler.postDelayed(runnable, 300);
    }

    /**
     * Shows a progress dialog and polls mLockStateFree every 500 ms, starting 500 ms after the
     * call. When it turns true, completeRental receives the rental id and the dialog closes. No
     * time limit applies here, so the poll ends only on success or when onDestroy clears
     * pollHandler.
     */
    public void completeDoTheLock(final String theID) {
        final ProgressDialog progressLock = ProgressDialog.show(getContext(), getResources().getString(R.string.code_locking),
                getResources().getString(R.string.code_close_the_lock));

        final int[] countTries = {0};
        final Handler lockHandler = pollHandler;

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                countTries[0]++;

                if (mLockStateFree) {
                    completeRental(theID);

                    progressLock.dismiss();
                } else {
                    // Re-request the lock status every 10 tries
                    if (countTries[0] > 10) {
                        // Because countTries is raised before the test and reset here, the status
                        // command goes out on runs 11, 22, 33 and so on, which is about every 5.5
                        // s at 500 ms per run.
                        countTries[0] = 0;
                        byte[] cmd = Carsharing.status(omni_key);
                        sendCommand(cmd);
                    }

                    lockHandler.postDelayed(this, 500);
                }
            }
        };

        lockHandler.postDelayed(runnable, 500);
    }

    /**
     * Starts the Bluetooth part of the return. It reads the rental id the same way onCreateView
     * does, requests a key if none is held, opens progressLockCheck and starts checkTheLock with a
     * fresh try count.
     */
    public void lockTheVehicle() {

        // Get Arguments
        String rentalID = "";

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            rentalID = bundle.getString("rentalID", "0");
        }

        final String theID = rentalID;

        if (String.valueOf(omni_key).equals("0")) {
            // The key request and checkTheLock run side by side; checkTheLock's polling is what
            // waits for the key to arrive.
            getTheKey();
        }

        progressLockCheck = ProgressDialog.show(getContext(), getResources().getString(R.string.code_check_charging),
                getResources().getString(R.string.code_please_wait));

        countChargeTries = 0;
        checkTheLock(theID);
    }

    /**
     * Fetches the rental by id with a GET. When the first rental's id is not "0", it passes that
     * rental's vehicle_id to getVehicleTAG, together with the view that getVehicleTAG needs to
     * fill the device list. Without a network nothing is requested or shown.
     */
    public void findTheVehicle(String rentalid, final View v) {
        if (isNetworkAvailable()) {
            // Progress Dialog Visible
            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_searching_vehicle),
                    getResources().getString(R.string.code_please_wait));

            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = enc_url + "/api/rental/" + rentalid;

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Hide Progress
                    progress.dismiss();

                    try {
                        // Only the first entry of "rentals" is used. An id of "0" means no rental,
                        // and nothing more happens; a missing array or key ends in the
                        // JSONException branch, which tells the user the vehicle was not found.
                        if (!"0".equals(response.getJSONArray("rentals").getJSONObject(0).getString("id").toString())) {
                            getVehicleTAG(response.getJSONArray("rentals").getJSONObject(0).getString("vehicle_id").toString(), v);
                        }
                    } catch (JSONException e) {
                        // This also catches an empty rentals array, because getJSONObject(0)
                        // throws on it.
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
                    // Hide after some seconds
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    };

                    // Closes the network-error dialog after 3 s on a Handler of its own, which
                    // onDestroy does not clear.
                    handler.postDelayed(runnable, 3000);

                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String creds = String.format("%s:%s", enc_username, enc_password);
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };

            RequestQueue queue = requestQueue(getContext());
            queue.add(jsonRequest);
        }
    }

    /**
     * Fetches the vehicle by id. When the first entry's id is not "0", it keeps the entry's tag in
     * VehicleTag, shows it in the new_devices list and starts the Bluetooth service if mService is
     * still null, so a repeated lookup does not start a second service.
     */
    public void getVehicleTAG(String vehicle_id, final View v) {

        if (isNetworkAvailable()) {
            // Progress Dialog Visible
            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_searching_vehicle),
                    getResources().getString(R.string.code_please_wait));

            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = enc_url + "/api/vehicle/" + vehicle_id;

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Hide Progress
                    progress.dismiss();

                    try {
                        if (!"0".equals(response.getJSONArray("vehicles").getJSONObject(0).getString("id").toString())) {
                            VehicleTag = response.getJSONArray("vehicles").getJSONObject(0).getString("tag").toString();

                            // Show the vehicle in the device list
                            populateList((ListView) v.findViewById(R.id.new_devices), VehicleTag);

                            if (mService == null) {
                                service_init();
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
                    // Hide after some seconds
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    };

                    handler.postDelayed(runnable, 3000);

                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String creds = String.format("%s:%s", enc_username, enc_password);
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }
            };

            RequestQueue queue = requestQueue(getContext());
            queue.add(jsonRequest);
        }
    }

    /**
     * Refills the device list when the fragment comes back, but only after a vehicle lookup has
     * set VehicleTag; getView is not null here because onCreateView has returned a view.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (VehicleTag != null) {
            LogHelper.e("++ onResume ++", "VehicleTag");
            populateList((ListView) getView().findViewById(R.id.new_devices), VehicleTag);
        }
    }

    /**
     * onPause, onStop and onDestroy each disconnect and close mService when it is set; nothing
     * here sets it back to null, so later calls act on the same object.
     */
    @Override
    public void onPause() {
        if (mService != null) {
            mService.disconnect();
            mService.close();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        if (mService != null) {
            mService.disconnect();
            mService.close();
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mService != null) {
            mService.disconnect();
            mService.close();
        }
        // Removes every pending run of checkTheLock, doTheLock and completeDoTheLock, so none of
        // them touches dialogs or the fragment manager after destruction. Runnables on the
        // separate Handlers in getTheKey and the error listeners stay queued.
        pollHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /** Tells the user that the lock did not answer within LOCK_WAIT_MS. */
    void lockNotAnswering() {
        // Called from both waits in checkTheLock, after each has dismissed progressLockCheck.
        showAlert(R.string.code_complete_rental_fail, R.string.code_connect_to_bt, R.drawable.bluetooth);
    }

    /**
     * Adds nothing to the superclass handling.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
