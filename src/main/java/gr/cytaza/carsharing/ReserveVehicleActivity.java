/*
 * Lets a driver pick a vehicle at one station and reserve it through the reservations API.
 * onCreateView reads the user id and starts getReserveVehicles. That request fills vehicles_count
 * and vehicles_array from the reply and calls populateSpinner to build the spinner. The spinner's
 * listener stores the chosen id in selected_vehicle, and the button's handler sends it through
 * reserveVehicle. Both requests read the base URL and Basic credentials from SecurePreferences,
 * use the same 20 second, no-retry policy, and report their outcome in dialogs.
 */
package gr.cytaza.carsharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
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

public class ReserveVehicleActivity extends MyFragment {
    /**
     * Driver id from the default shared preferences key UserID, empty when that key is absent;
     * sent as driver_id by reserveVehicle.
     */
    String the_user;

    /**
     * Station whose vehicles are listed, taken from the SelectedStation argument ("0" when the
     * bundle lacks that key) and appended to the vehicles URL.
     */
    String station_id;
    /**
     * Number of vehicles parsed from the reply's count; it bounds the loops in getReserveVehicles
     * and populateSpinner.
     */
    Integer vehicles_count;
    /**
     * One row per vehicle: column 0 holds the id text, column 1 the label.
     */
    String[][] vehicles_array;
    /**
     * Id of the vehicle picked in the spinner; only populateSpinner's listener writes it, and
     * reserveVehicle reads it.
     */
    Integer selected_vehicle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // getReserveVehicles looks up its widgets in this inflated view and fills them from the
        // asynchronous reply, after this method has already returned the view.
        View view = inflater.inflate(R.layout.activity_reservevehicle, container, false);

        //Retrieve shared preferences
        SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        //User
        the_user = shared_prefs.getString("UserID", "");

        getReserveVehicles(view);

        // getReserveVehicles makes this button visible only after a non-zero vehicle list has been
        // read and the spinner filled.
        Button btn_select_vehicle = (Button) view.findViewById(R.id.btn_select_vehicle);
        btn_select_vehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.wtf("Selected vehicle", String.valueOf(selected_vehicle));
                reserveVehicle();
            }
        });

        return view;
    }

    /**
     * Posts driver_id and vehicle_id to the reserve endpoint. Every outcome ends in a
     * non-cancelable dialog whose OK button replaces this screen with ReserveActivity: success, a
     * zero count, an unreadable reply, or a network error. The user always lands back on the
     * reservations screen. A reply that comes after this screen has left is dropped.
     */
    public void reserveVehicle(){
        final ProgressDialog progress;
        // Shown before the request is queued and closed from the response or error callback.
        progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

        //Encrypted URL
        String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        // The base URL is whatever api_url holds in SecurePreferences; with an empty value only
        // the path remains.
        String url = enc_url + "/api/reservations/reserve_vehicle";

        //POST Parameters - JSON
        final JSONObject jsonBody = new JSONObject();
        try {
            // Both ids go as JSON strings; selected_vehicle is an Integer turned to text, so 12
            // becomes "12".
            jsonBody.put("driver_id", the_user.toString());
            jsonBody.put("vehicle_id", selected_vehicle.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Volley sends jsonBody as the POST body and parses the reply into a JSONObject before
        // either listener runs.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // isAdded() is false once the fragment has left its activity; getResources
                        // and getActivity below need an attached fragment.
                        if (!isAdded()) {
                            return;
                        }
                        progress.dismiss();

                        // Any count other than the text "0" counts as success: "1" or "3" shows
                        // the success dialog, "0" the failure dialog, and a reply without count
                        // throws JSONException into the catch.
                        try {
                            //Result OK
                            if(!response.getString("count").toString().equals("0")){
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                // OK swaps this fragment in content_fragment for a new
                                // ReserveActivity; the transaction is not added to the back stack,
                                // so Back does not return to this screen.
                                builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //On click event

                                        // destroy the current dialog
                                        dialog.dismiss();

                                        //Create the fragment transaction
                                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                        transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                                        //Set the view for the new fragment
                                        ReserveActivity fragment01 = new ReserveActivity();

                                        //Replace the current fragment with the new one above
                                        transaction01.replace(R.id.content_fragment, fragment01);

                                        //Commit the changes in the transaction
                                        transaction01.commit();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.setTitle(getResources().getString(R.string.code_reserve_vehicle_success));
                                dialog.setMessage(getResources().getString(R.string.code_reserve_vehicle_success_text));
                                dialog.setIcon(R.drawable.reserve);
                                // Not cancelable, so Back or a touch outside cannot close it; only
                                // OK, which navigates away.
                                dialog.setCancelable(false);
                                dialog.show();
                            }
                            //Result 0
                            else{
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                // Same navigation to ReserveActivity as the success dialog.
                                builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //On click event

                                        // destroy the current dialog
                                        dialog.dismiss();

                                        //Create the fragment transaction
                                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                        transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                                        //Set the view for the new fragment
                                        ReserveActivity fragment01 = new ReserveActivity();

                                        //Replace the current fragment with the new one above
                                        transaction01.replace(R.id.content_fragment, fragment01);

                                        //Commit the changes in the transaction
                                        transaction01.commit();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.setTitle(getResources().getString(R.string.code_reserve_vehicle_failure));
                                dialog.setMessage(getResources().getString(R.string.code_please_try_again));
                                dialog.setIcon(R.drawable.reserve);
                                dialog.setCancelable(false);
                                dialog.show();
                            }
                        }
                        //Failed to read the response
                        catch (JSONException e) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // Same navigation as the other dialogs, so an unreadable reply still
                            // ends on the reservations screen.
                            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //On click event

                                    // destroy the current dialog
                                    dialog.dismiss();

                                    //Create the fragment transaction
                                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                                    //Set the view for the new fragment
                                    ReserveActivity fragment01 = new ReserveActivity();

                                    //Replace the current fragment with the new one above
                                    transaction01.replace(R.id.content_fragment, fragment01);

                                    //Commit the changes in the transaction
                                    transaction01.commit();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.setTitle(getResources().getString(R.string.code_reserve_vehicle_failure));
                            dialog.setMessage(getResources().getString(R.string.code_please_try_again));
                            dialog.setIcon(R.drawable.reserve);
                            dialog.setCancelable(false);
                            dialog.show();

                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed first, so the progress dialog closes even when the fragment has
                // already detached.
                progress.dismiss();
                if (!isAdded()) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //On click event

                        // destroy the current dialog
                        dialog.dismiss();

                        //Create the fragment transaction
                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                        transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                        //Set the view for the new fragment
                        ReserveActivity fragment01 = new ReserveActivity();

                        //Replace the current fragment with the new one above
                        transaction01.replace(R.id.content_fragment, fragment01);

                        //Commit the changes in the transaction
                        transaction01.commit();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setTitle(getResources().getString(R.string.code_reserve_vehicle_failure));
                // The network text separates transport failures from the please-try-again text
                // used for a zero count or an unreadable reply.
                dialog.setMessage(getResources().getString(R.string.code_error_network));
                dialog.setIcon(R.drawable.reserve);
                dialog.setCancelable(false);
                dialog.show();

                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for headers when it sends the request, so the stored credentials are
                // read at send time.
                Map<String, String> headers = new HashMap<>();

                String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");

                //Basic authentication header
                String user_credentials = enc_username+":"+enc_password;
                // NO_WRAP keeps the Base64 text on one line, since a header value cannot hold line
                // breaks; user u and password p give "u:p" and the header Basic dTpw.
                String auth_string = "Basic "+ Base64.encodeToString(user_credentials.getBytes(), Base64.NO_WRAP);

                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth_string);
                return headers;
            }
        };
        //Add timeout on the request, without retries: a retried POST could reserve twice
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));

        // requestQueue is inherited from MyFragment; the request runs asynchronously and this
        // method returns at once.
        RequestQueue queue = requestQueue(getContext());
        queue.add(jsonRequest);
    }

    /**
     * Fetches the vehicles for station_id and either shows the spinner and button, or shows the
     * "no vehicles" text, or a failure dialog when the list cannot be fetched or read.
     */
    public void getReserveVehicles(View view){
        //Get passed values from previous fragment - if any
        Bundle bundle = this.getArguments();
        // With no bundle, station_id keeps whatever value it already had.
        if (bundle != null) {
            station_id = bundle.getString("SelectedStation", "0");
        }

        final ProgressDialog progress;
        progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

        //Encrypted URL
        String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        // Station 5 gives the URL <api_url>/api/reservations/get_reservation_vehicles/5.
        String url = enc_url + "/api/reservations/get_reservation_vehicles/" + station_id;

        // Final so the anonymous listener can reach them; they belong to the view passed in by
        // onCreateView.
        final Button btn_select_vehicle = (Button) view.findViewById(R.id.btn_select_vehicle);
        final Spinner spinner = (Spinner) view.findViewById(R.id.vehicles_spinner);
        final TextView no_vehicles = (TextView) view.findViewById(R.id.no_vehicles);

        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progress.dismiss();
                        if (!isAdded()) {
                            return;
                        }

                        // A count of "0" only reveals the no_vehicles text; any other count must
                        // parse as a decimal integer, so "2" reads entries 0 and 1 of the vehicles
                        // array.
                        try {
                            //Result OK
                            if (!response.getString("count").toString().equals("0")) {
                                // The loop trusts "count" instead of the array length. If count is
                                // larger than the number of "vehicles" entries, getJSONObject
                                // throws JSONException part way through. Neither the button nor
                                // the spinner is shown in that case, only the failure below.
                                vehicles_count = Integer.parseInt(response.getString("count"));
                                vehicles_array = new String[vehicles_count][2];
                                for (int i = 0; i < vehicles_count; i++) {
                                    // The vehicles array is looked up again for each field; every
                                    // entry needs both id and label, or JSONException stops the
                                    // loop.
                                    vehicles_array[i][0] = response.getJSONArray("vehicles").getJSONObject(i).getString("id");
                                    vehicles_array[i][1] = response.getJSONArray("vehicles").getJSONObject(i).getString("label");
                                }
                                // Shown only after every row is filled, so populateSpinner never
                                // meets an unfilled row.
                                btn_select_vehicle.setVisibility(View.VISIBLE);
                                spinner.setVisibility(View.VISIBLE);

                                //Populate spinner with vehicles
                                populateSpinner(view);
                            }
                            //Result 0
                            else {
                                no_vehicles.setVisibility(View.VISIBLE);
                            }
                        }
                        catch (JSONException e) {
                            // The screen stays blank with no spinner or button, so the user is told.
                            showAlert(R.string.code_reserve_vehicle_failure, R.string.code_please_try_again, R.drawable.reserve);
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

                // Uses MyFragment's showAlert with the failure title, the network text and the
                // reserve icon.
                showAlert(R.string.code_reserve_vehicle_failure, R.string.code_error_network, R.drawable.reserve);
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                //Encrypted API username-password
                String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");

                //Basic authentication header
                String user_credentials = enc_username+":"+enc_password;
                String auth_string = "Basic "+ Base64.encodeToString(user_credentials.getBytes(), Base64.NO_WRAP);

                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth_string);
                return headers;
            }
        };
        //Add timeout on the request
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));

        RequestQueue queue = requestQueue(getContext());
        queue.add(jsonRequest);
    }

    /**
     * Builds the spinner from vehicles_array through an id-to-label HashMap, so items follow the
     * map's order rather than the reply's, and a repeated id keeps only its last label: ids "7"
     * and "7" with labels A and B yield one item, B. Each id must parse with Integer.valueOf.
     */
    public void populateSpinner(View view) {
        //Vehicles to choose
        final HashMap<Integer, String> mVehicles = new HashMap<Integer, String>() {
            {
                for (int i = 0; i < vehicles_count; i++) {
                    put(Integer.valueOf(vehicles_array[i][0]), vehicles_array[i][1]);
                }
            }
        };

        //Spinner
        Spinner spinner = (Spinner) view.findViewById(R.id.vehicles_spinner);
        // Each item shows the label and carries the integer id as its tag, which the listener
        // reads back.
        List<StringWithTag> itemList = new ArrayList<StringWithTag>();
        for (Map.Entry<Integer, String> entry : mVehicles.entrySet()) {
            Integer key = entry.getKey();
            String value = entry.getValue();
            itemList.add(new StringWithTag(value, key));
        }
        ArrayAdapter<StringWithTag> spinnerAdapter = new ArrayAdapter<StringWithTag>(getActivity(), android.R.layout.simple_spinner_item, itemList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);

        //Events on spinner select option
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position maps to the adapter's StringWithTag, whose tag was set to an
                // Integer id above, so the cast holds.
                StringWithTag swt = (StringWithTag) parent.getItemAtPosition(position);
                Integer key = (Integer) swt.tag;
                Log.wtf("SPINNER ID", String.valueOf(key));
                Log.wtf("SPINNER LABEL", mVehicles.get(key));
                // The only write to selected_vehicle; the button's handler sends this value
                // through reserveVehicle.
                selected_vehicle = key;
            }

            // Leaves selected_vehicle as it was.
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * These lifecycle overrides only call the superclass.
     */
    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    @Override
    public boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no default network, which gives false;
        // otherwise the result is whether that network reports connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(getContext().CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
