/*
 * Renders each Reservations entry as a row with a label, an icon, start and expiry dates and a
 * cancel icon. Tapping cancel opens a confirm dialog that cannot be dismissed by tapping outside
 * it, and OK calls cancelReservation. That method sends an authenticated GET with the reservation
 * ID in the path. When the reply's count is not "0", it shows a confirmation and three seconds
 * later swaps in a new ReserveActivity. The owning ReserveActivity is kept only so callbacks can
 * check isAdded before touching the UI.
 */
package gr.cytaza.carsharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class ReservationsAdapter extends BaseAdapter {

    /**
     * The constructor stores the caller's list itself, so the rows track changes made to it.
     */
    private List<Reservations> reservations = new ArrayList<>();
    private ReserveActivity activity;

    public ReservationsAdapter(List<Reservations> reservations, ReserveActivity _activity) {
        this.reservations = reservations;
        this.activity = _activity;
    }

    @Override
    public int getCount() {
        return reservations.size();
    }

    @Override
    public Object getItem(int position) {
        return reservations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are inflated with the parent's context; cancelReservation later casts that same
        // context to AppCompatActivity, so the list must live in one.
        final View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.reservations_adapter_item, parent, false);
        // Final so the click listeners below can capture this row's reservation.
        final Reservations item = reservations.get(position);

        // If the station label does not equal "-" then we deal with a parking spot reservation
        if(!item.getStationLabel().toString().equals("-")) {
            ((TextView) result.findViewById(R.id.reserve_label)).setText(item.getStationLabel());
            ((ImageView) result.findViewById(R.id.imageView)).setImageDrawable(ContextCompat.getDrawable(result.getContext(), R.drawable.reserveparking));

        }
        // If the vehicle label does not equal "-", then we deal with a car reservation
        if(!item.getVehicleLabel().toString().equals("-")) {
            ((TextView) result.findViewById(R.id.reserve_label)).setText(item.getVehicleLabel());
            ((ImageView) result.findViewById(R.id.imageView)).setImageDrawable(ContextCompat.getDrawable(result.getContext(), R.drawable.reservecar));
        }

        ((TextView) result.findViewById(R.id.start_date)).setText(result.getResources().getString(R.string.activity_start_date) + item.getStartDate());
        ((TextView) result.findViewById(R.id.expiry_date)).setText(result.getResources().getString(R.string.activity_expiry_date) + item.getExpiryDate());

        // The row view is passed along as result, giving the dialogs and the request their context
        // and resources after getView returns.
        ImageView cancel = (ImageView) result.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Display warning to user
                AlertDialog.Builder builder = new AlertDialog.Builder(result.getContext());
                builder.setPositiveButton(result.getResources().getString(R.string.code_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The positive button dismisses the dialog by itself, so the request
                            // starts with the dialog already closed.
                            cancelReservation(item.getID(), result);
                        }
                    });
                builder.setNegativeButton(result.getResources().getString(R.string.code_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                final AlertDialog dialog = builder.create();
                dialog.setTitle(result.getResources().getString(R.string.code_cancel_reservation));
                dialog.setMessage(result.getResources().getString(R.string.code_cancel_reservation_text));
                dialog.setIcon(R.drawable.reserve);
                // Touching outside or pressing back does not close it; only OK or Cancel does.
                dialog.setCancelable(false);
                dialog.show();
            }
        });

        return result;
    }

    /**
     * Sends the cancel request for one reservation and reports the result in dialogs built from
     * the row view's context. On success it rebuilds the reservations screen; on failure it shows
     * a network error and leaves the list unchanged.
     */
    public void cancelReservation(final String reservation_id, final View result) {

        // Logs the ID at assert level before anything is sent.
        Log.wtf("Cancel reservation", reservation_id);

        // Display loading screen
        final ProgressDialog progress = ProgressDialog.show(result.getContext(),
                result.getResources().getString(R.string.code_loading),
                result.getResources().getString(R.string.code_please_wait));

        String enc_url = SecurePreferences.getStringValue(result.getContext(), "api_url", "");
        // The ID is appended to the path unchanged: "42" gives base +
        // "/api/reservations/cancel_reservation/42".
        String url = enc_url + "/api/reservations/cancel_reservation/" + reservation_id;

        // Prepare request
        RequestQueue queue = MyFragment.requestQueue(result.getContext());
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Dismiss loading screen
                progress.dismiss();
                // Callbacks may arrive after the list fragment is detached; the progress dialog is
                // dismissed first so it never stays up.
                if (!activity.isAdded()) {
                    return;
                }

                // Confirm the cancellation to the user
                try {

                    // A count of "0" gives no feedback and no refresh.
                    if(!response.getString("count").toString().equals("0")) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(result.getContext());
                        // This dialog has no buttons, so it stays until the delayed task dismisses
                        // it or the user backs out.
                        final AlertDialog dialog = builder.create();
                        dialog.setTitle(result.getResources().getString(R.string.code_reserve_cancelled));
                        dialog.setMessage(result.getResources().getString(R.string.code_reserve_cancelled_text));
                        dialog.setIcon(R.drawable.reserve);
                        dialog.show();
                        // The confirmation stays up for 3000 ms before the list screen is rebuilt
                        // to drop the cancelled entry; the app may be in the background by then.
                        new Handler().postDelayed(new Runnable() {
                            // The Handler binds to the calling thread's looper, and Volley
                            // delivers responses on the main thread, so this runs on the UI
                            // thread.
                            @Override
                            public void run() {
                                // The dismiss comes before the isAdded check, so the dialog closes
                                // even if the screen is gone.
                                dialog.dismiss();
                                if (!activity.isAdded()) {
                                    return;
                                }

                                // Refresh view
                                FragmentTransaction transaction01 = ((AppCompatActivity) result.getContext()).getSupportFragmentManager().beginTransaction();
                                transaction01.setCustomAnimations(R.anim.enter,
                                        R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                // Replacing the fragment is the only way the list changes here;
                                // this adapter's list is never edited.
                                ReserveActivity fragment01 = new ReserveActivity();
                                transaction01.replace(R.id.content_fragment, fragment01);
                                // Plain commit() throws IllegalStateException after the activity's
                                // state is saved; this variant commits anyway.
                                transaction01.commitAllowingStateLoss();
                            }
                        }, 3000);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismiss loading screen
                progress.dismiss();
                if (!activity.isAdded()) {
                    return;
                }

                // Display error
                AlertDialog dialog = new AlertDialog.Builder(result.getContext()).setPositiveButton(result.getResources().getString(R.string.code_ok), null).create();
                dialog.setTitle(result.getResources().getString(R.string.code_cancel_reservation));
                dialog.setMessage(result.getResources().getString(R.string.code_error_network));
                dialog.setIcon(R.drawable.reserve);
                dialog.show();
                error.printStackTrace();

            }
        }) {

            // Same Basic auth header as the rental request, built from secure storage each time
            // the request is sent.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> hashmap = new HashMap<String, String>();
                String enc_username = SecurePreferences.getStringValue(result.getContext(), "api_username", "");
                String enc_password = SecurePreferences.getStringValue(result.getContext(), "api_password", "");
                String credentials = enc_username + ":" + enc_password;
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                hashmap.put("Content-Type", "application/json");
                hashmap.put("Authorization", auth);
                return hashmap;
            }
        };
        // 20 000 ms timeout, zero retries and a backoff multiplier of 1.0, so a timed-out cancel
        // is not re-sent automatically.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1.0f));
        queue.add(jsonRequest);
    }
}
