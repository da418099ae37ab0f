/*
 * Lists car-sharing stations and their available vehicles. onCreateView checks the network and
 * either shows a dialog that returns to MapActivity or calls getStations. getStations posts to the
 * station info endpoint with Basic auth and, when count is not "0", saves the whole reply in the
 * default SharedPreferences as StationsTable. showStations then reads that entry back, builds
 * Stations objects from its stations map, binds a StationsAdapter to the list and removes the
 * entry, so the preferences carry the data from the request to the display.
 */
package gr.cytaza.carsharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StationsActivity extends MyFragment{



    /**
     * Parsed copy of the saved reply, rebuilt by each showStations call.
     */
    JSONObject stations_json;
    /**
     * Passed by reference to the adapter; showStations appends to it and never clears it, so a
     * second call keeps the earlier rows.
     */
    List<Stations> stations = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_stations, container,
                false);

        // With no network, a dialog offers to return to the map and no station request is sent.
        if(!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(
                    getResources().getString(R.string.code_ok),
                    new DialogInterface.OnClickListener() {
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
            dialog.setTitle(getResources().getString(R.string.code_connection_error));
            dialog.setMessage(getResources().getString(R.string.code_need_internet_to_see_stations));
            dialog.setIcon(R.drawable.nowifi);
            dialog.show();
            return view;
        }
        getStations(view);

        return view;
    }

    /**
     * POSTs with no body and hands off to showStations after any successful reply.
     */
    public void getStations(final View v) {

        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

        String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");

        String url = enc_url + "/api/station/info/get_station_info";

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                // Skips the rest once the fragment is detached, since getContext and the view are
                // no longer usable.
                if (!isAdded()) {
                    return;
                }

                try {
                    // When count is "0" nothing is saved, so showStations falls back to its
                    // default "0", fails to parse it as an object and leaves the list unset.
                    if (!response.getString("count").equals("0")) {

                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor edit = SP.edit();

                        edit.putString("StationsTable", response.toString());
                        edit.apply();


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs for every successful reply, including one with count "0" or a missing
                // count.
                showStations(v);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                if (!isAdded()) {
                    return;
                }
                error.printStackTrace();
                // An error reply shows the connection error alert, and the list stays empty.
                showAlert(R.string.code_connection_error, R.string.code_error_network, R.drawable.nowifi);
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same Basic auth header as the packages request: stored username and password
                // joined by a colon, Base64 without line breaks.
                HashMap<String, String> headers = new HashMap<String, String>();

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


        // No retry policy is set here, so Volley's default timeout and retry count apply.
        requestQueue(getContext()).add(jsonRequest);

    }




        /**
         * Reads StationsTable from preferences, turns each entry under stations into a Stations
         * object in the order of the reply, and binds the list adapter.
         */
        public void showStations(final View view) {

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The default "0" is not a JSON object, so with no saved reply the parse throws and no
        // adapter is set.
        String StationsTable = SP.getString("StationsTable", "0");
        try {

            stations_json= new JSONObject(StationsTable);
            Iterator<String> StationsIterator = stations_json.getJSONObject("stations").keys();
            while (StationsIterator.hasNext()) {
                String key = StationsIterator.next();
                final JSONObject item = stations_json.getJSONObject("stations").getJSONObject(key);

                // optString gives an empty string for a missing key, so a station with missing
                // fields is still listed.
                String station_id = item.optString("station_id");
                String station_label = item.optString("station_label");
                String available_vehicles = item.optString("available_vehicles");
                String lat = item.optString("lat");
                String lng = item.optString("lng");
                Stations station= new Stations(station_id,station_label,available_vehicles,lat,lng);
                stations.add(station);

            }

            ListView stationList = (ListView) view.findViewById(R.id.stations_list);
            // Passes this fragment so row clicks can reach its context and fragment manager.
            StationsAdapter stationsAdapter = new StationsAdapter(stations, this);
            stationList.setAdapter(stationsAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even after a parse failure; commit writes synchronously, so a later read finds no
        // StationsTable.
        SharedPreferences.Editor edit = SP.edit();
        edit.remove("StationsTable");
        edit.commit();



    }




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

    @Override
    public boolean isNetworkAvailable() {
    // True only when an active network exists and reports itself connected.
    ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();

    // if no network is available networkInfo will be null, otherwise check if we are connected
    if (networkInfo != null && networkInfo.isConnected()) {
        return true;
    }
    return false;
}

}
