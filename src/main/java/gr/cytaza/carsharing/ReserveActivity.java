/*
 * Shows the logged-in driver's reservations. onCreateView inflates the layout, warns with a modal
 * dialog when offline, wires two buttons to the reservation screens, and then calls
 * getReservations with the stored UserID. getReservations sends an authenticated GET through
 * MyFragment's request queue. Its response listener appends rows to the reservations field and
 * attaches a ReservationsAdapter that is given this fragment. The server URL and the Basic
 * credentials are read from SecurePreferences, where MainActivity writes them on every start.
 */
package gr.cytaza.carsharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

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

/**
 * Lists the driver's active reservations (each row can be cancelled through ReservationsAdapter)
 * and opens the two reservation screens.
 */
public class ReserveActivity extends MyFragment {

    /**
     * Only the response listener adds to this list, and it is then handed to ReservationsAdapter;
     * rows are appended and never cleared here.
     */
    List<Reservations> reservations = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_reserve, container, false);

        // As on the other list screens, the request below is still sent while offline.
        if (!isNetworkAvailable()) {
            // Back and outside touches cannot close this dialog, so OK is the only way out, and it
            // moves to the profile screen through the host's showScreen, which needs the host to
            // be MainActivity.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    ((MainActivity) getActivity()).showScreen(new UserActivity());
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.code_connection_error));
            dialog.setMessage(getResources().getString(R.string.reserve_need_internet));
            dialog.setIcon(R.drawable.nowifi);
            dialog.setCancelable(false);
            dialog.show();
        }

        // Both buttons replace this fragment through MainActivity.showScreen, so the reservation
        // screens open in the same content container with the same animations.
        Button reserveVehicle = (Button) view.findViewById(R.id.btn_reserve_vehicle);
        reserveVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showScreen(new ReserveVehicleParkingActivity());
            }
        });

        Button reserveParking = (Button) view.findViewById(R.id.btn_reserve_parking);
        reserveParking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showScreen(new ReserveParkingActivity());
            }
        });

        // "0" is the value MainActivity treats as logged out; with it the request still goes out,
        // to .../driver/0.
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        getReservations(view, SP.getString("UserID", "0"));

        return view;
    }

    /**
     * GET /api/reservations/driver/{driver_id}: fills the list, or shows no_reservations when the
     * count is "0". Errors are silent, as on the other list screens.
     */
    public void getReservations(final View view, String driver_id) {

        // Both listeners dismiss this dialog first, so any answer closes it, even one whose JSON
        // later fails to parse.
        final ProgressDialog progress = ProgressDialog.show(getContext(),
                getResources().getString(R.string.code_loading),
                getResources().getString(R.string.code_please_wait));

        String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        // driver_id is appended as it is, so an id of "42" gives
        // {api_url}/api/reservations/driver/42.
        String url = enc_url + "/api/reservations/driver/" + driver_id;

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                try {
                    // "count" is compared as a string, so only the exact text "0" shows the
                    // empty-list note and skips the adapter.
                    if (response.getString("count").equals("0")) {
                        view.findViewById(R.id.no_reservations).setVisibility(View.VISIBLE);
                        return;
                    }
                    // The loop reads "count" items by index from "reservations"; a count of "2"
                    // reads entries 0 and 1. If count is larger than the array, getJSONObject
                    // throws, the catch prints it, and no adapter is set.
                    for (int i = 0; i < Integer.parseInt(response.getString("count")); i++) {
                        JSONObject item = response.getJSONArray("reservations").getJSONObject(i);
                        reservations.add(new Reservations(item.getString("id"), item.getString("driver_id"),
                                item.getString("vehicle_id"), item.getString("vehicle_label"),
                                item.getString("station_id"), item.getString("station_label"),
                                item.getString("start_date"), item.getString("expiry_date")));
                    }
                    ListView reservationsList = (ListView) view.findViewById(R.id.reservations_list);
                    // The adapter receives this fragment so that each row can cancel its
                    // reservation.
                    reservationsList.setAdapter(new ReservationsAdapter(reservations, ReserveActivity.this));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                error.printStackTrace();
            }
        }) {
            // Each request is sent with HTTP Basic auth built from api_username:api_password;
            // NO_WRAP keeps the Base64 on one line, because a line break would split the header.
            // For example, "u:p" encodes to "dTpw".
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
        // The request runs asynchronously, so onCreateView returns the view before any rows
        // arrive, and the listener fills the view it captured.
        requestQueue(getContext()).add(jsonRequest);
    }
}
