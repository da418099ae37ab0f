/*
 * Drives the start of a new rental as a chain of authenticated JSON calls to an API whose base URL
 * is read from SecurePreferences. After the Bluetooth check, getDriverStatus asks whether the
 * driver may rent. On a "1" reply, getStation asks which station geofence holds the stored
 * position, and on a hit getVehicles asks for that station's vehicles. The vehicles reply is
 * handed over through default shared preferences under "VehiclesTable": showVehicles reads it into
 * the vehicles list, binds the list to the ListView and removes the entry. Refusals and most
 * network errors end in a dialog that swaps the content fragment for the map, user or rentals
 * screen.
 */
package gr.cytaza.carsharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewRentalActivity extends MyFragment{
    /**
     * showVehicles appends one Vehicles per entry of the reply to this list, and this same list
     * instance is handed to VehiclesAdapter.
     */
    List<Vehicles> vehicles = new ArrayList<Vehicles>();
    /**
     * Holds the last parsed VehiclesTable reply and is assigned only in showVehicles.
     */
    JSONObject vehicles_json;
    // Set by QrScanActivity to ask only for the scanned vehicle; null asks for all of them.
    String vehicle_tag = null;
    /**
     * Returns the inflated layout at once, while the requests finish later on the main thread, so
     * getView() in getStation and showVehicles returns this view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.activity_newrental, container, false);
        getBTPermissions();
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, or no Bluetooth at all (a null adapter), no request is made at all;
        // the only way out is the OK button, which returns to the map.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The OK handler replaces the content fragment with MapActivity, using the same four
            // enter/exit animations as every other navigation in this class.
            builder.setPositiveButton(getResources().getString(R.string.code_ok),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                    transaction01.setCustomAnimations(R.anim.enter,R.anim.exit,R.anim.pop_enter, R.anim.pop_exit);
                    MapActivity fragment01 = new MapActivity();
                    transaction01.replace(R.id.content_fragment,fragment01);
                    transaction01.commit();
                }
            });
            // The dialog is created before its title, message and icon are set, so those calls act
            // on the dialog itself. It is not marked non-cancelable, so back-press closes it
            // without navigating.
            final AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.code_rental_fail));
            dialog.setMessage(getResources().getString(R.string.code_connect_to_bt));
            dialog.setIcon(R.drawable.bluetooth);
            dialog.show();
        } else {
            // The request chain starts only on this branch, and getDriverStatus does nothing at
            // all when there is no network.
            getDriverStatus();
        }
        return view;
    }
    //Get the vehicles from the selected station if any
    public void getVehicles(final String station_id, final String station_label) {
        SharedPreferences SPU = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Falls back to an empty string when no UserID is stored, and is sent in the body as
        // driver_id_check.
        final String driver_id_check = SPU.getString("UserID","");
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading),
                getResources().getString(R.string.code_please_wait));
        final String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        String url = enc_url+"/api/vehicle";
        // For station 12 with no tag, the body is
        // {"station_id":"12","driver_id_check":<UserID>,"status":"1","lock_type":"car"}, and "tag"
        // is added only when the field vehicle_tag is set.
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("station_id",station_id);
            jsonBody.put("driver_id_check",driver_id_check);
            jsonBody.put("status", "1");
            jsonBody.put("lock_type", "car");
            if (vehicle_tag != null) jsonBody.put("tag", vehicle_tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url,jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply that comes after the fragment has left its activity is dropped.
                        progress.dismiss();
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            // count arrives as a string and is compared as text. "0" leaves the
                            // screen as it is, with no message, while any other value stores the
                            // whole reply and shows it.
                            if (!response.getString("count").equals("0")) {
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor edit = SP.edit();
                                // apply() updates the in-memory preferences at once, so
                                // showVehicles, called right after, reads this same reply back.
                                edit.putString("VehiclesTable", response.toString());
                                edit.apply();
                                showVehicles();
                            }
                        } catch (JSONException e) {
                                e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors here only close the progress dialog and log, and no dialog or
                        // navigation follows.
                        progress.dismiss();
                        error.printStackTrace();
                    }
                }) {
            // Builds an HTTP Basic header from the stored username and password. For example,
            // "u:p" becomes "Basic dTpw", and NO_WRAP keeps the value on one line. The same header
            // code is repeated in all three requests.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                final String credentials = enc_username + ":" + enc_password;
                final String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // requestQueue comes from MyFragment. add returns at once and the listeners above run
        // later on the main thread.
        requestQueue(getContext()).add(jsonRequest);
    }
    //Show vehicles from the vehicles returned form the API
    public void showVehicles() {
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default "0" is not a JSON object, so with no table stored the JSONObject constructor
        // throws and the exception is only logged.
        final String VehiclesTable = SP.getString("VehiclesTable", "0");
        try {
            vehicles_json = new JSONObject(VehiclesTable);
            // The loop bound is the server's count, parsed again on every pass. If count exceeds
            // the length of the vehicles array, getJSONObject throws before the adapter is set.
            for (int i=0; i< Integer.parseInt(vehicles_json.getString("count")); i++) {
                String vehicle_id = vehicles_json.getJSONArray("vehicles").getJSONObject(i).getString("id");
                // This local shadows the vehicle_tag field, so the tag filter used by getVehicles
                // is not changed here.
                String vehicle_tag = vehicles_json.getJSONArray("vehicles").getJSONObject(i).getString("tag");
                String vehicle_label = vehicles_json.getJSONArray("vehicles").getJSONObject(i).getString("label");
                // The constructor takes id, label, tag in that order, not the order the values
                // were read above.
                Vehicles vehicle = new Vehicles(vehicle_id, vehicle_label, vehicle_tag);
                vehicles.add(vehicle);
            }
            // getView() is the view returned by onCreateView, and getVehicles' listener has
            // already checked isAdded() before calling here.
            ListView vehiclesList = (ListView) getView().findViewById(R.id.vehicles_list);
            // A new adapter is built on each call over the whole accumulated list.
            VehiclesAdapter vehiclesAdapter  = new VehiclesAdapter(vehicles, this);
            vehiclesList.setAdapter(vehiclesAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Removal runs whether or not parsing succeeded, so a later call never shows this reply
        // again. commit() writes synchronously.
        SharedPreferences.Editor edit = SP.edit();
        edit.remove("VehiclesTable").commit();
    }
    //Search for station near user
    public void getStation() {
        // Without a network this method does nothing, with no dialog and no navigation.
        if (isNetworkAvailable()) {
            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_searching_station),
                    getResources().getString(R.string.code_please_wait));
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Latitude and longitude are kept in preferences as strings and are sent as they are,
            // which means empty when missing.
            final String lat = SP.getString("latitude", "");
            final String lng = SP.getString("longitude", "");
            final String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = enc_url+"/api/position/in_geofence";
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("lat",lat);
                jsonBody.put("lng",lng);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                    new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progress.dismiss();
                    if (!isAdded()) {
                        return;
                    }
                    try {
                        // A non-"0" count means the position lies in a station's geofence, and the
                        // single "station" object supplies both its id and label.
                        if (!response.getString("count").equals("0")) {
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor edit = SP.edit();
                            // StationID is saved before the vehicles are requested.
                            edit.putString("StationID", response.getJSONObject("station").getString("id"));
                            edit.apply();
                            TextView station_name = (TextView) getView().findViewById(R.id.stationname);
                            station_name.setText(response.getJSONObject("station").getString("label"));
                            // Continues the chain with the same station id, which getVehicles
                            // sends as station_id.
                            getVehicles(response.getJSONObject("station").getString("id"),response.getJSONObject("station").getString("label"));
                        } else {
                            // Outside every geofence, the user's only way out is OK, which goes
                            // back to the map, since setCancelable(false) removes back-press.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    MapActivity fragment01 = new MapActivity();
                                    transaction01.replace(R.id.content_fragment, fragment01);
                                    transaction01.commit();
                                }
                            });
                            final AlertDialog dialog = builder.create();
                            dialog.setTitle(getResources().getString(R.string.code_rental_fail));
                            dialog.setMessage(getResources().getString(R.string.code_move_to_nearest_sation));
                            dialog.setIcon(R.drawable.map);
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();
                    if (!isAdded()) {
                        return;
                    }
                    // Network errors show a non-cancelable dialog with no buttons, so the delayed
                    // runnable below is what closes it after 3000 ms and opens RentalsActivity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    final AlertDialog dialog = builder.create();
                    dialog.setTitle(getResources().getString(R.string.code_rental_fail));
                    dialog.setMessage(getResources().getString(R.string.code_error_network));
                    dialog.setIcon(R.drawable.user_not_found);
                    dialog.setCancelable(false);
                    dialog.show();
                    // new Handler() binds to the looper of the current thread, which is the main
                    // thread where the Volley listener runs.
                    final Handler handler1 = new Handler();
                    // The posted runnable still runs if the fragment has left the screen in the
                    // meantime, and then does nothing.
                    handler1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // dismiss runs before the isAdded check, so the dialog closes even
                            // when the fragment is gone.
                            dialog.dismiss();
                            if (!isAdded()) {
                                return;
                            }
                            FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                            transaction01.setCustomAnimations(R.anim.enter,R.anim.exit,R.anim.pop_enter, R.anim.pop_exit);
                            RentalsActivity fragment01 = new RentalsActivity();
                            transaction01.replace(R.id.content_fragment,fragment01);
                            transaction01.commit();
                        }
                    }, 3000);
                    error.printStackTrace();
                }
            })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    final String credentials = enc_username + ":" + enc_password;
                    final String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };
            requestQueue(getContext()).add(jsonRequest);
        }
    }
    //Check whether the driver is allowed to start a new rental
    public void getDriverStatus() {
        if (isNetworkAvailable()) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            final String the_user = SP.getString("UserID", "");
            final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading),
                    getResources().getString(R.string.code_please_wait));
            final String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            // UserID forms part of the path. For user 42 the URL is
            // <api_url>/api/driver/42/status, and it is sent as a GET with no body.
            String url = enc_url + "/api/driver/" + the_user + "/status";
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progress.dismiss();
                    if (!isAdded()) {
                        return;
                    }
                    try {
                        // Only "1" lets the chain continue to getStation, and any other value
                        // shows the refusal dialog.
                        if (response.getString("responseValue").equals("1")) {
                            getStation();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // OK on the refusal dialog leads to UserActivity rather than the map.
                            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    UserActivity fragment01 = new UserActivity();
                                    transaction01.replace(R.id.content_fragment, fragment01);
                                    transaction01.commit();
                                }
                            });
                            final AlertDialog dialog = builder.create();
                            dialog.setTitle(getResources().getString(R.string.code_rental_fail));
                            // Values "2", "3" and "4" each set their own message, and any other
                            // value leaves the dialog with only its title and icon.
                            if (response.getString("responseValue").equals("2")) {
                                dialog.setMessage(getResources().getString(R.string.code_no_money));
                            }
                            if (response.getString("responseValue").equals("3")) {
                                dialog.setMessage(getResources().getString(R.string.code_user_has_open_rental));
                            }
                            if (response.getString("responseValue").equals("4")) {
                                dialog.setMessage(getResources().getString(R.string.code_user_has_been_blocked));
                                // A blocked driver is also marked with UserDisability "1" in
                                // preferences, written asynchronously by apply().
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor edit = SP.edit();
                                edit.putString("UserDisability", "1");
                                edit.apply();
                            }
                            dialog.setIcon(R.drawable.user_not_found);
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    } catch (JSONException e) {
                        // A reply without responseValue is treated as a failure: the dialog shows
                        // a retry message for 4000 ms and then RentalsActivity opens.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        final AlertDialog dialog = builder.create();
                        dialog.setTitle(getResources().getString(R.string.code_rental_fail));
                        dialog.setMessage(getResources().getString(R.string.code_please_try_again));
                        dialog.setIcon(R.drawable.user_not_found);
                        dialog.setCancelable(false);
                        dialog.show();
                        final Handler handler1 = new Handler();
                        handler1.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            // dismiss comes before the isAdded check, so the dialog is closed even
                            // when navigation is skipped.
                            dialog.dismiss();
                            if (!isAdded()) {
                                return;
                            }
                            FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                            transaction01.setCustomAnimations(R.anim.enter,R.anim.exit,R.anim.pop_enter, R.anim.pop_exit);
                            RentalsActivity fragment01 = new RentalsActivity();
                            transaction01.replace(R.id.content_fragment,fragment01);
                            transaction01.commit();
                            }
                        }, 4000);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                // Unlike the station error dialog, this one can be cancelled. Cancelling only
                // closes it; the runnable still navigates after 4000 ms unless the user has left
                // the screen by then.
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();
                    if (!isAdded()) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    final AlertDialog dialog = builder.create();
                    dialog.setTitle(getResources().getString(R.string.code_rental_fail));
                    dialog.setMessage(getResources().getString(R.string.code_error_network));
                    dialog.setIcon(R.drawable.user_not_found);
                    // Shown for 4000 ms before the runnable closes it, which is longer than the
                    // 3000 ms used for the station lookup error.
                    dialog.show();
                    final Handler handler1 = new Handler();
                    handler1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        dialog.dismiss();
                        if (!isAdded()) {
                            return;
                        }
                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                        transaction01.setCustomAnimations(R.anim.enter,R.anim.exit,R.anim.pop_enter, R.anim.pop_exit);
                        RentalsActivity fragment01 = new RentalsActivity();
                        transaction01.replace(R.id.content_fragment,fragment01);
                        transaction01.commit();
                        }
                    }, 4000);
                    error.printStackTrace();
                }
            })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    final String credentials = enc_username + ":" + enc_password;
                    final String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };
            requestQueue(getContext()).add(jsonRequest);
        }
    }
    /**
     * These four lifecycle overrides only call super and add no behavior.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public boolean isNetworkAvailable() {
        // getContext() must be non-null here, so this method is called only while the fragment is
        // attached.
        final ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
