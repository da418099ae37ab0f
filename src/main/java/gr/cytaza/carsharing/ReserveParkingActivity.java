/*
 * Lets a signed-in driver choose a station and send a parking-spot reservation for it.
 * onCreateView reads the user id and calls getReserveStations. That method GETs the station list,
 * stores it in stations_array and stations_count, and hands it to populateSpinner. The spinner
 * listener then writes selected_station, and the button sends it with the user id through
 * reserveParkingSpot. Both requests carry the same Basic credentials from SecurePreferences, and
 * every reservation outcome ends back on ReserveActivity once the user confirms the dialog.
 */
package gr.cytaza.carsharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

/**
 * This is the class which responds for Reserve Parking section (select a station
 * and reserve a parking spot of it)
 */
public class ReserveParkingActivity extends MyFragment{

    /**
     * Rows of two strings, the station id at index 0 and its label at index 1, replaced whole on
     * each successful fetch.
     */
    String[][] stations_array;
    /**
     * Number of rows parsed from the response "count", and the bound of both loops that read
     * stations_array.
     */
    Integer stations_count;

    /**
     * User id read from the default shared preferences under "UserID", or the empty string when
     * that key is absent; sent as driver_id.
     */
    String the_user;
    /**
     * Station id taken from the spinner tag of the current selection; it stays null until the
     * spinner reports a selection.
     */
    Integer selected_station;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_reserveparking, container, false);

        // The user id is read before the fetch so it is ready by the time the button can be
        // pressed.
        the_user = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "");

        // The fetch runs asynchronously, so this returns at once and the list, button and
        // empty-state text are filled in later by its callbacks.
        getReserveStations(view);

        Button btn_select_station = (Button) view.findViewById(R.id.btn_select_station);

        btn_select_station.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the station id that will be posted, which is whatever the spinner listener
                // last stored.
                Log.wtf("Selected station", String.valueOf(selected_station));
                reserveParkingSpot();
            }
        });

        return view;
    }

    /**
     * This method attempts to reserve a parking spot, according to the selected station and show a
     * suitable message (success or not) to the user
     */
    public void reserveParkingSpot() {
        // A blocking progress dialog is shown for the length of the request; each callback path
        // dismisses it first.
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

        // The base address comes from secure storage, so an unset value leaves only the relative
        // path as the URL.
        String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        String url = enc_url + "/api/reservations/reserve_parking_spot";

        JSONObject jsonBody = new JSONObject();
        try {
            // Both ids are sent as JSON strings, not numbers, e.g.
            // {"driver_id":"17","station_id":"4"}.
            jsonBody.put("driver_id", the_user.toString());
            jsonBody.put("station_id", selected_station.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Request a json response from the provided URL
        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.POST, url, jsonBody, new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Dismissing before the isAdded check means the progress dialog is closed
                        // even when the screen has already gone.
                        progress.dismiss();
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            // Success is judged only by the "count" string differing from "0"; any
                            // other value, such as "1", shows the success dialog.
                            if(!response.getString("count").toString().equals("0")) { //Reservation OK
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                // The OK handler replaces the content area with ReserveActivity,
                                // using the same animation set as the other outcome branches.
                                builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                        transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                                        ReserveActivity fragment01 = new ReserveActivity();

                                        transaction01.replace(R.id.content_fragment, fragment01);
                                        transaction01.commit();                             //show the reservation screen
                                    }
                                });

                                AlertDialog dialog = builder.create();

                                dialog.setTitle(getResources().getString(R.string.code_reserve_parking_success));
                                dialog.setMessage(getResources().getString(R.string.code_reserve_parking_success_text));
                                dialog.setIcon(R.drawable.reserve);
                                // A non-cancelable dialog means back or an outside tap cannot
                                // close it, so the user leaves only through OK and its fragment
                                // switch.
                                dialog.setCancelable(false);

                                dialog.show();
                            } else { //Reservation FAILED
                                // A count of exactly "0" means the server made no reservation; the
                                // user is still sent back to the reservation screen.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                        transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                                        ReserveActivity fragment01 = new ReserveActivity();

                                        transaction01.replace(R.id.content_fragment, fragment01);
                                        transaction01.commit();                             //show the reservation screen
                                    }
                                });

                                AlertDialog dialog = builder.create();

                                dialog.setTitle(getResources().getString(R.string.code_reserve_parking_failure));
                                dialog.setMessage(getResources().getString(R.string.code_please_try_again));
                                dialog.setIcon(R.drawable.reserve);
                                dialog.setCancelable(false);

                                dialog.show();
                            }
                        } catch (JSONException e) { //Reservation FAILED
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                                    ReserveActivity fragment01 = new ReserveActivity();

                                    transaction01.replace(R.id.content_fragment, fragment01);
                                    transaction01.commit();                             //show the reservation screen
                                }
                            });

                            AlertDialog dialog = builder.create();

                            dialog.setTitle(getResources().getString(R.string.code_reserve_parking_failure));
                            dialog.setMessage(getResources().getString(R.string.code_please_try_again));
                            dialog.setIcon(R.drawable.reserve);
                            dialog.setCancelable(false);

                            dialog.show();
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() { //Call failed
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // getActivity() and getResources() are read when the response arrives, so
                        // a reply that comes after this screen has left is dropped.
                        progress.dismiss();
                        if (!isAdded()) {
                            return;
                        }
                        // Network and server errors get their own message text, but the same
                        // title, icon and OK navigation as the other failures.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                                ReserveActivity fragment01 = new ReserveActivity();

                                transaction01.replace(R.id.content_fragment, fragment01);
                                transaction01.commit();                             //show the reservation screen
                            }
                        });

                        AlertDialog dialog = builder.create();

                        dialog.setTitle(getResources().getString(R.string.code_reserve_parking_failure));
                        dialog.setMessage(getResources().getString(R.string.code_error_network));
                        dialog.setIcon(R.drawable.reserve);
                        dialog.setCancelable(false);

                        dialog.show();
                        error.printStackTrace();
                    }
                }
                ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are rebuilt on each call, so changed credentials in secure storage apply
                // to the next request.
                Map<String,String> headers = new HashMap<>();

                String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                // Basic authentication joins the two stored values as "user:password" before
                // encoding; empty values give just ":".
                String credentials = enc_username + ":" + enc_password;
                // NO_WRAP keeps the Base64 text on one line, since a line break would split the
                // header value.
                String auth = "Basic "
                        + android.util.Base64.encodeToString(credentials.getBytes(), android.util.Base64.NO_WRAP);

                // The JSON content type here matches the body built from jsonBody above.
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);

                return headers;
            }
        };

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f)); //Set new timeout of 20 seconds, no retries: a retried POST could reserve twice

        // Add the request to the RequestQueue.
        requestQueue(getContext()).add(jsonRequest);
    }

    /**
     * This method attempts to fetch the stations where a free parking spot present
     *
     * @param view The current view
     */
    public void getReserveStations(final View view) {
        // The same kind of blocking dialog covers the station fetch, which starts while the view
        // is still being created.
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

        String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        String url = enc_url + "/api/reservations/get_reservation_stations";

        // The views are found from the inflated view passed in, because this runs inside
        // onCreateView before the fragment's own view is set.
        final Button btn_select_station = (Button) view.findViewById(R.id.btn_select_station);
        final Spinner spinner = (Spinner) view.findViewById(R.id.stations_spinner);
        final TextView no_stations = (TextView) view.findViewById(R.id.no_stations);

        // Request a json response from the provided URL
        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progress.dismiss();
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            // The comparison is on the string, so only a literal "0" selects the
                            // empty-state branch.
                            if(!response.getString("count").toString().equals("0")) { //Available Reservation Stations
                                // For example, a count of "3" gives a 3 by 2 array filled from
                                // stations[0] to stations[2].
                                stations_count = Integer.parseInt(response.getString("count"));
                                // The array is sized from "count", not from the length of
                                // "stations". If "stations" holds fewer entries, getJSONObject
                                // throws JSONException partway through; the progress dialog is
                                // already dismissed and neither the spinner nor the empty-state
                                // text is shown, only the failure dialog below.
                                stations_array = new String[stations_count][2];
                                for(int i = 0; i < stations_count; i++) {
                                    // Each row re-reads the "stations" array from the response;
                                    // the id and label must both be present as strings or a
                                    // JSONException ends parsing.
                                    stations_array[i][0] = response.getJSONArray("stations").getJSONObject(i).getString("id");
                                    stations_array[i][1] = response.getJSONArray("stations").getJSONObject(i).getString("label");
                                }

                                // The button and spinner are shown only after the array is
                                // complete, so a press cannot post before a station list exists.
                                btn_select_station.setVisibility(View.VISIBLE);
                                spinner.setVisibility(View.VISIBLE);

                                // The view is passed on so populateSpinner can reach the spinner
                                // without a stored field.
                                populateSpinner(view);
                            } else { //No available reservation stations
                                // With no stations, only the message appears; the button stays in
                                // whatever visibility the layout gives it.
                                no_stations.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            // Parse failures use the shared alert with the retry message, unlike
                            // the reservation flow, and do not navigate anywhere.
                            showAlert(R.string.code_reserve_parking_failure, R.string.code_please_try_again, R.drawable.reserve);
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a failed fetch no list, no button and no empty-state text becomes
                        // visible, so the user is told.
                        progress.dismiss();
                        if (!isAdded()) {
                            return;
                        }
                        // Network failures on the fetch use the network error text instead.
                        showAlert(R.string.code_reserve_parking_failure, R.string.code_error_network, R.drawable.reserve);
                        error.printStackTrace();
                    }
                }
                ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same Basic credentials and content type as the reservation request, though this
                // GET sends no body.
                Map<String,String> headers = new HashMap<>();

                String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                String credentials = enc_username + ":" + enc_password;
                String auth = "Basic "
                        + android.util.Base64.encodeToString(credentials.getBytes(), android.util.Base64.NO_WRAP);

                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);

                return headers;
            }
        };

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f)); //Set new timeout of 20 seconds, no retries


        // Add the request to the RequestQueue.
        requestQueue(getContext()).add(jsonRequest);
    }

    /**
     * This method populates the spinner with the stations data
     *
     * @param view The current view
     */
    public void populateSpinner(View view) {
        // Builds an id-to-label map from the parsed rows; ids must be decimal integers because
        // Integer.valueOf parses them. A repeated id keeps only the label of its last row.
        HashMap<Integer, String> mStations = new HashMap<Integer, String>() {
            {
                for (int i = 0; i < stations_count; i++) {
                    put(Integer.valueOf(stations_array[i][0]), stations_array[i][1]);
                }
            }
        };

        Spinner spinner = (Spinner)view.findViewById(R.id.stations_spinner);

        List<StringWithTag> itemList = new ArrayList<StringWithTag>();

        // Items come out in HashMap iteration order, not necessarily the server order, so the
        // spinner may list stations in a different sequence.
        for(Map.Entry<Integer, String> entry : mStations.entrySet()) {
            Integer key = entry.getKey();
            String value = entry.getValue();
            // Each item pairs the visible label with its Integer id, which the listener later
            // reads back as the tag.
            itemList.add(new StringWithTag(value, key));
        }

        ArrayAdapter<StringWithTag> spinnerAdapter = new ArrayAdapter<StringWithTag>(this.getActivity(), android.R.layout.simple_spinner_item, itemList);

        // Separate layouts are set for the closed spinner and its open list, both platform
        // defaults.
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);

        // Once the adapter is set, the spinner reports its first item as selected, so
        // selected_station gets a value without the user opening the list.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                StringWithTag swt = (StringWithTag)adapterView.getItemAtPosition(i);
                // The tag is cast back to Integer and taken as the station id to reserve.
                Integer key = (Integer)swt.tag;
                Log.wtf("SPINNER ID", String.valueOf(key));
                // The label is looked up in the map built above, which the listener holds for as
                // long as the spinner keeps it.
                Log.wtf("SPINNER LABEL", mStations.get(key));

                // Only this field links the spinner to reserveParkingSpot, which reads it when the
                // button is pressed.
                selected_station = key;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * These lifecycle overrides only delegate to the superclass; this screen keeps no state of its
     * own to save or release here.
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * This method detects if the internet is available or not
     *
     * @return true if internet is available, false if not
     */
    @Override
    public boolean isNetworkAvailable() {
        // Asks the system connectivity service for the current default network.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means no connection at all, so false is returned before
        // isConnected would be called.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
