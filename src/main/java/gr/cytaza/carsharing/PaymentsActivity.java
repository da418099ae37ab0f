/*
 * Shows the completed payments of the stored user. getPayments POSTs driver_id and completed "1"
 * to /api/payment and stores the JSON reply as a string under "PaymentsTable" in the default
 * SharedPreferences. showPayments then reads that string back, turns each row into a Payments
 * object in the payments field, binds a PaymentsAdapter to the list and removes the key. The
 * preference is the only channel between the request callback and the parsing, so showPayments
 * must run after the write.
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

public class PaymentsActivity extends MyFragment {

    /**
     * showPayments appends to this list and hands it to PaymentsAdapter, which keeps the same list
     * object.
     */
    List<Payments> payments = new ArrayList<>();
    JSONObject payments_json;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_payments, container, false);

        // The dialog cannot be cancelled, and its OK opens UserActivity; the payments request
        // below is still sent while it is shown.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    UserActivity fragment01 = new UserActivity();
                    transaction01.replace(R.id.content_fragment, fragment01);
                    transaction01.commit();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.code_connection_error));
            dialog.setMessage(getResources().getString(R.string.code_need_internet_to_see_payments));
            dialog.setIcon(R.drawable.nowifi);
            dialog.setCancelable(false);
            dialog.show();
        }

        // Get the payments
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Without a stored "UserID" the request asks for driver_id "0".
        String driver_id = SP.getString("UserID", "0");

        getPayments(view, driver_id);

        return view;
    }

    public void getPayments(final View v, String driver_id) {

        // Shown before the request starts and dismissed in both the success and the error
        // listener.
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));

        // get api_url from secure preferences
        String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        String url = enc_url + "/api/payment";
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("driver_id", driver_id);
            jsonBody.put("completed", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Request a json response from the provided URL.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progress.dismiss();
                        // Once the fragment is detached, getContext returns null, so the reply is
                        // dropped before it is used to read preferences or views.
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            // When count is "0", or when the "count" key is missing, nothing is
                            // stored, and showPayments then reads the default "0". That string
                            // fails as a JSONObject, so the list gets no adapter.
                            if (!response.getString("count").equals("0")) {

                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor edit = SP.edit();
                                // apply writes to disk in the background but updates the in-memory
                                // preferences at once, so the read in showPayments just below sees
                                // the new value.
                                edit.putString("PaymentsTable", response.toString());
                                edit.apply();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs for every reply, including a count of "0" and a JSONException.
                        showPayments(v);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error the progress dialog closes with no message, and the
                // list stays empty.
                progress.dismiss();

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

    /**
     * Parses the stored table and binds it to payments_list. The loop bound comes from "count",
     * not from the array's length: count "2" reads rows 0 and 1, and a count larger than the array
     * throws JSONException at the first missing row, so no adapter is set.
     */
    public void showPayments(View view) {

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        String PaymentsTable = SP.getString("PaymentsTable", "0");

        try {
            payments_json = new JSONObject(PaymentsTable);
            for (int i = 0; i < Integer.parseInt(payments_json.getString("count")); i++) {

                // Each row must have all five keys, or getString throws and the loop stops there;
                // rows already added stay in payments.
                String payment_id = payments_json.getJSONArray("payments").getJSONObject(i).getString("id");
                String payment_date = payments_json.getJSONArray("payments").getJSONObject(i).getString("created_at");
                String payment_order = payments_json.getJSONArray("payments").getJSONObject(i).getString("order_id");
                String payment_amount = payments_json.getJSONArray("payments").getJSONObject(i).getString("amount");
                String payment_transaction = payments_json.getJSONArray("payments").getJSONObject(i).getString("transaction_id");

                Payments payment = new Payments(payment_id, payment_date, payment_order, payment_amount, payment_transaction);
                payments.add(payment);
            }

            // Reached only if every row parsed; after a JSONException the list keeps any previous
            // adapter.
            ListView paymentList = (ListView) view.findViewById(R.id.payments_list);
            PaymentsAdapter paymentsAdapter = new PaymentsAdapter(payments, this);
            paymentList.setAdapter(paymentsAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The key is removed even after a parse failure, so a later reply with count "0" cannot
        // show an old table. commit writes synchronously, unlike the apply in getPayments.
        SharedPreferences.Editor edit = SP.edit();
        edit.remove("PaymentsTable");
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
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
