/*
 * Lists every reservation station in a spinner and, when the button is pressed, opens
 * ReserveVehicleActivity for the chosen one. onCreateView reads the user id and calls
 * getReserveStations, which fetches the stations with Basic credentials from SecurePreferences,
 * fills stations_count and stations_array, and calls populateSpinner. The spinner's listener
 * stores the chosen id in selected_station, and the button passes it on as the SelectedStation
 * argument.
 */
package gr.cytaza.carsharing;

import android.app.ProgressDialog;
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

public class ReserveVehicleParkingActivity extends MyFragment {
    /**
     * Driver id from the shared preferences key UserID, empty when that key is absent.
     */
    String the_user;

    /**
     * Number of stations parsed from the reply's count; it bounds the loops in getReserveStations
     * and populateSpinner.
     */
    Integer stations_count;
    /**
     * One row per station: column 0 holds the id text, column 1 the label.
     */
    String[][] stations_array;
    /**
     * Id of the station picked in the spinner, written only by populateSpinner's listener.
     */
    Integer selected_station;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // getReserveStations fills widgets of this view from an asynchronous reply that arrives
        // after the view is returned.
        View view = inflater.inflate(R.layout.activity_reservevehicleparking, container, false);

        //Retrieve shared preferences
        SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        //User
        the_user = shared_prefs.getString("UserID", "");

        getReserveStations(view);

        Button btn_select_station = (Button) view.findViewById(R.id.btn_select_station);
        btn_select_station.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.wtf("Selected station", String.valueOf(selected_station));

                //Create the fragment transaction
                FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                // The transaction is not added to the back stack, so Back from the vehicle screen
                // does not return to this list.
                transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                //Set the view for the new fragment
                ReserveVehicleActivity fragment01 = new ReserveVehicleActivity();

                //Pass values to next fragment
                Bundle bundle = new Bundle();
                // String.valueOf gives "5" for station 5 and the text "null" when nothing was
                // selected; ReserveVehicleActivity appends this value to its vehicles URL.
                bundle.putString("SelectedStation", String.valueOf(selected_station));
                fragment01.setArguments(bundle);

                //Replace the current fragment with the new one above
                transaction01.replace(R.id.content_fragment, fragment01);

                //Commit the changes in the transaction
                transaction01.commit();
            }
        });

        return view;
    }

    /**
     * Loads every station. The button and spinner appear only when the count is not "0"; otherwise
     * the "no stations" text appears, or a failure dialog when the list cannot be fetched or read.
     */
    public void getReserveStations(View view){
        final ProgressDialog progress;
        progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

        //Encrypted URL
        String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        // The path ends in all, so no filter is sent and every station is requested.
        String url = enc_url + "/api/reservations/get_reservation_stations/all";

        final Button btn_select_station = (Button) view.findViewById(R.id.btn_select_station);
        final Spinner spinner = (Spinner) view.findViewById(R.id.stations_spinner);
        final TextView no_stations = (TextView) view.findViewById(R.id.no_stations);

        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progress.dismiss();
                        if (!isAdded()) {
                            return;
                        }

                        // A count of "0" only reveals the no_stations text; any other count must
                        // parse as a decimal integer, so "3" reads entries 0 to 2 of the stations
                        // array.
                        try {
                            //Result OK
                            if (!response.getString("count").toString().equals("0")) {
                                // The loop bound comes from "count", not from the "stations"
                                // array. A count larger than the array throws JSONException, and
                                // only the failure dialog below is shown.
                                stations_count = Integer.parseInt(response.getString("count"));
                                stations_array = new String[stations_count][2];
                                for (int i = 0; i < stations_count; i++) {
                                    // Every entry needs both id and label, or JSONException stops
                                    // the loop before the spinner is shown.
                                    stations_array[i][0] = response.getJSONArray("stations").getJSONObject(i).getString("id");
                                    stations_array[i][1] = response.getJSONArray("stations").getJSONObject(i).getString("label");
                                }
                                // Made visible only after all rows are filled, so the button
                                // cannot be pressed before populateSpinner has run.
                                btn_select_station.setVisibility(View.VISIBLE);
                                spinner.setVisibility(View.VISIBLE);

                                //Populate spinner with stations
                                populateSpinner(view);
                            }
                            //Result 0
                            else {
                                no_stations.setVisibility(View.VISIBLE);
                            }
                        }
                        catch (JSONException e) {
                            // The screen stays empty, so the user is told.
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

        // With the 20000 ms timeout and 0 retries set above, a slow reply fails once to the error
        // listener.
        RequestQueue queue = requestQueue(getContext());
        queue.add(jsonRequest);
    }

    /**
     * Maps each id to its label in a HashMap, so the spinner follows map order rather than reply
     * order, and a repeated id keeps only its last label. Each id must parse with Integer.valueOf.
     */
    public void populateSpinner(View view) {
        //Stations to choose
        final HashMap<Integer, String> mStations = new HashMap<Integer, String>() {
            {
                for (int i = 0; i < stations_count; i++) {
                    put(Integer.valueOf(stations_array[i][0]), stations_array[i][1]);
                }
            }
        };

        //Spinner
        Spinner spinner = (Spinner) view.findViewById(R.id.stations_spinner);
        // Each item shows the label and carries the integer id as its tag.
        List<StringWithTag> itemList = new ArrayList<StringWithTag>();
        for (Map.Entry<Integer, String> entry : mStations.entrySet()) {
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
                // The tag holds the Integer id set above, so the cast holds.
                StringWithTag swt = (StringWithTag) parent.getItemAtPosition(position);
                Integer key = (Integer) swt.tag;
                Log.wtf("SPINNER ID", String.valueOf(key));
                Log.wtf("SPINNER LABEL", mStations.get(key));
                // The only write to selected_station; the button passes this value to
                // ReserveVehicleActivity.
                selected_station = key;
            }

            // Leaves selected_station as it was.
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
        // Gives false when there is no active network and otherwise whether that network reports
        // connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(getContext().CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
