/*
 * Shows the signed-in driver's rentals. On view creation it checks connectivity and then posts the
 * stored user ID to the rental API; once the reply arrives it renders the list and wires the rent
 * and QR buttons. Offline, it only shows a dialog whose OK button returns to UserActivity. The
 * reply passes through default SharedPreferences under "RentalsTable": getRentals stores it, and
 * showRentals reads, parses and then removes it. A rental whose end station is "-" counts as
 * pending and hides the controls for starting another one.
 */
package gr.cytaza.carsharing;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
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

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RentalsActivity extends MyFragment {

    /**
     * Last table parsed by showRentals; it is replaced on each parse that gets past the JSON
     * constructor.
     */
    JSONObject rentals_json;
    /**
     * Filled by showRentals and handed to RentalsAdapter as the same list instance, so the
     * adapter's rows come straight from this field.
     */
    List<Rentals> rentals = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is returned on both paths; on the online path it is filled later, when
        // the request callback calls showRentals.
        final View view = inflater.inflate(R.layout.activity_rentals, container, false);

        // Without internet connection, warn and go back to the user screen
        if(!isNetworkAvailable()) {
            // Nothing is requested while offline; only the dialog is shown.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is closed before the screen swap, so it does not outlive this
                        // fragment's view.
                        dialog.dismiss();
                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                        transaction01.setCustomAnimations(R.anim.enter,
                                R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        UserActivity fragment01 = new UserActivity();
                        transaction01.replace(R.id.content_fragment, fragment01);
                        transaction01.commit();
                    }
                });
            AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.code_connection_error));
            dialog.setMessage(getResources().getString(R.string.code_need_internet_to_see_rentals));
            dialog.setIcon(R.drawable.nowifi);
            dialog.show();
            // Returning here means no request is made and showRentals never runs, so the layout's
            // rent and QR buttons keep no click listeners.
            return view;
        }

        // Get values
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Falls back to "0" when no user ID was saved, and that value is still posted as
        // driver_id.
        String user_id = SP.getString("UserID", "0");

        // Load the user's rentals
        getRentals(view, user_id);

        return view;
    }

    /**
     * Posts driver_id to <api_url>/api/rental and calls showRentals once a response arrives; on a
     * network or HTTP error it shows an error dialog and calls showRentals with nothing stored, so
     * the list is empty but the buttons work.
     */
    public void getRentals(final View v, String driver_id) {

        // Display loading screen
        final ProgressDialog progress = ProgressDialog.show(getContext(),
                getResources().getString(R.string.code_loading),
                getResources().getString(R.string.code_please_wait));

        // The base URL is read from secure storage and the path is appended to it; with nothing
        // stored, the URL is the bare path.
        String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        String url = enc_url + "/api/rental";

        // Build data packet
        JSONObject jsonBody = new JSONObject();
        try {
            // Putting a string under a fixed key on a fresh object is not expected to throw; if it
            // did, the trace is only logged and the body goes out without driver_id.
            jsonBody.put("driver_id", driver_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Prepare request
        RequestQueue queue = requestQueue(getContext());
        // Volley delivers both callbacks below on the main thread after the request completes, so
        // they may run after the user has left this screen.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // Dismiss loading screen
                progress.dismiss();
                // The progress dialog is dismissed first so it never stays up; the isAdded check
                // then stops getContext() and view work on a fragment that is no longer attached.
                if (!isAdded()) {
                    return;
                }

                // Store the rentals for display
                try {

                    // "count" is compared as a string; for "0" nothing is stored, so showRentals
                    // falls back to its default and shows no list. A missing "count" throws, is
                    // logged, and showRentals still runs.
                    if(!response.getString("count").equals("0")) {

                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor edit = SP.edit();
                        // The whole response is stored as text and parsed back by showRentals,
                        // including its "count" and "rentals" entries.
                        edit.putString("RentalsTable", response.toString());
                        // apply() updates the in-memory preferences at once, so the read in
                        // showRentals right after sees the new table even though the disk write
                        // happens later.
                        edit.apply();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                // Show rentals made
                showRentals(v);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Dismiss loading screen
                progress.dismiss();
                if (!isAdded()) {
                    return;
                }

                // Display error
                error.printStackTrace();
                showAlert(R.string.code_connection_error, R.string.code_error_network, R.drawable.nowifi);

                // Wire the buttons; nothing is stored, so the list stays empty
                showRentals(v);
            }
        }) {

            // Called by Volley when the request is sent; builds HTTP Basic auth from the stored
            // username and password, and NO_WRAP keeps the Base64 text on one line so it stays a
            // single header value.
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
        // Queueing returns at once; the loading dialog stays up until one of the two callbacks
        // dismisses it.
        queue.add(jsonRequest);
    }

    /**
     * Wires the rent and QR buttons, then turns the stored "RentalsTable" JSON into Rentals
     * entries for the list view and finally deletes the stored table. The buttons are wired before
     * parsing, so they work even when parsing fails.
     */
    public void showRentals(View view) {

        // Assign resources
        final Button RentButton = (Button) view.findViewById(R.id.btn_rent);
        Button QrButton = (Button) view.findViewById(R.id.btn_scanqr);
        TextView newrental = (TextView) view.findViewById(R.id.text_newrental);
        View hrline = (View) view.findViewById(R.id.hr_line);

        // "1" lets the user start a new rental; the loop sets "0" as soon as any entry is pending.
        String ViewFlag = "1";

        // Rent button is pressed
        RentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Display new rental screen
                FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                transaction01.setCustomAnimations(R.anim.enter,
                        R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                NewRentalActivity fragment01 = new NewRentalActivity();
                transaction01.replace(R.id.content_fragment, fragment01);
                transaction01.commit();
            }
        });

        // QR button is pressed
        QrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Check whether the app has camera permissions
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // This tap only asks for the camera; the scanner screen is opened only by a
                    // tap made while the permission is already granted.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 12345);
                }
                else {
                    // Display qr scanner screen
                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                    transaction01.setCustomAnimations(R.anim.enter,
                            R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    QrScanActivity fragment01 = new QrScanActivity();
                    transaction01.replace(R.id.content_fragment, fragment01);
                    transaction01.commit();
                }
            }
        });

        // Grab shared preferences
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default "0" is not a JSON object, so parsing it throws. The catch then sets no
        // adapter and keeps the buttons visible, because ViewFlag is still "1".
        String RentalsTable = SP.getString("RentalsTable", "0");

        // Display all rentals in a listview
        try {
            rentals_json = new JSONObject(RentalsTable);

            // "count" is reparsed on every pass and must not exceed the array length; with count
            // "2", entries 0 and 1 are read, and a larger count makes getJSONObject throw into the
            // catch.
            for (int i = 0; i < Integer.parseInt(rentals_json.getString("count")); i++) {

                // Get values for this rent
                String driver_id = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("driver_id");
                String start_date = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("start_date");
                String end_date = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("end_date");
                String start_station = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("start_station_name");
                String end_station = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("end_station_name");
                String duration = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("duration");
                String cost = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("cost");
                String rentalID = rentals_json.getJSONArray("rentals").getJSONObject(i).getString("id");

                Rentals rental = new Rentals(driver_id, start_date, end_date, start_station, end_station, duration, cost, rentalID);
                // Appended to the shared field that is passed to the adapter below.
                rentals.add(rental);

                // Only one pending rent allowed - if there is a pending rent do not allow making new
                if (rentals_json.getJSONArray("rentals").getJSONObject(i).getString("end_station_name").equals("-"))
                    ViewFlag = "0";
            }

            // Any pending rental hides all four new-rental controls: both buttons, the heading and
            // the divider line.
            if(!ViewFlag.equals("1")) {
                RentButton.setVisibility(View.GONE);
                QrButton.setVisibility(View.GONE);
                newrental.setVisibility(View.GONE);
                hrline.setVisibility(View.GONE);
            }

            // Attach the adapter to a ListView
            ListView rentalList = (ListView) view.findViewById(R.id.rentals_list);
            // The fragment is passed in so that row buttons can navigate through its fragment
            // manager.
            RentalsAdapter rentalsAdapter = new RentalsAdapter(rentals, this);
            rentalList.setAdapter(rentalsAdapter);
        }
        catch (JSONException e) {
            // Covers a failure that happened after a pending entry was already seen; the controls
            // are hidden just as on success.
            if(!ViewFlag.equals("1")) {
                RentButton.setVisibility(View.GONE);
                QrButton.setVisibility(View.GONE);
                newrental.setVisibility(View.GONE);
                hrline.setVisibility(View.GONE);
            }
            e.printStackTrace();
        }

        // Clear the stored rentals
        SharedPreferences.Editor edit = SP.edit();
        edit.remove("RentalsTable");
        // commit() writes synchronously, and removing the table means the next render can only
        // show what the next request stores.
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

    /**
     * True only when an active network exists and reports connected; it needs an attached fragment
     * because it goes through getContext().
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
