/*
 * Shows the driver login form as a fragment and signs the driver in against the stored API server.
 * A login tap is ignored unless a connected network exists; otherwise a modal progress dialog
 * opens and the email and password go as a JSON POST to the driver auth endpoint, with an HTTP
 * Basic header built from the stored API credentials. On a valid answer the driver's profile is
 * written to the default shared preferences and the fragment replaces itself with the
 * verification, payment or map screen. Invalid answers and request errors show a self-closing
 * alert, and a separate link swaps in the registration screen.
 */
package gr.cytaza.carsharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here as well would add it twice.
        View view = inflater.inflate(R.layout.activity_login, container, false);

        // The fields are final so the click listener below can read them, and it reads their text
        // at tap time, not when the view is built.
        final EditText email = (EditText) view.findViewById(R.id.input_email);
        final EditText password = (EditText) view.findViewById(R.id.input_password);
        final View openRegisterButton = view.findViewById(R.id.link_signup);
        openRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces this fragment in the shared content container with the registration
                // screen; no addToBackStack call is made, so this swap is not recorded for back
                // navigation.
                FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                RegisterActivity fragment01 = new RegisterActivity();
                transaction01.replace(R.id.content_fragment, fragment01);
                transaction01.commit();
            }
        });
        final Button loginButton = (Button) view.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When no network is connected the tap does nothing: no dialog, no request and no
                // message.
                if (isNetworkAvailable()) {
                    // The progress dialog is opened before the request is queued and is closed
                    // first thing in both the success and the error listener, so exactly one of
                    // them ends it.
                    final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading),
                            getResources().getString(R.string.code_please_wait));
                    // The endpoint is the stored base URL with the auth path appended.
                    String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
                    String url = enc_url + "/api/driver/auth";
                    JSONObject jsonBody = new JSONObject();
                    // Only logs a failure; the request is still sent with whatever fields were
                    // added.
                    try {
                        jsonBody.put("email", email.getText().toString());
                        jsonBody.put("password", password.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url,
                            jsonBody,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(final JSONObject response) {
                                    // Dismissing before the isAdded check means the dialog closes
                                    // even when the screen has already been left.
                                    progress.dismiss();
                                    // An answer that comes after the user left this screen is
                                    // dropped; nothing has been stored for it.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    try {
                                        // A driver id of "0" counts as a failed login: nothing is
                                        // stored, and the same failure alert as for a malformed
                                        // response is shown. A missing "drivers" object or field
                                        // throws JSONException and shows the failure alert below.
                                        if (!response.getJSONObject("drivers").getString("id").toString().equals("0")) {
                                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                            SharedPreferences.Editor edit = SP.edit();
                                            // Every field except balance and minutes_balance is
                                            // stored as text, so verified flags stay as strings
                                            // such as "0" or "1" for whoever reads them later.
                                            edit.putString("UserID", response.getJSONObject("drivers").getString("id").toString());
                                            edit.putString("UserFirstname", response.getJSONObject("drivers").getString("first_name"));
                                            edit.putString("UserLastname", response.getJSONObject("drivers").getString("last_name"));
                                            edit.putString("UserEmail", response.getJSONObject("drivers").getString("email"));
                                            edit.putString("UserMobile", response.getJSONObject("drivers").getString("mobile"));
                                            edit.putString("UserDisability", response.getJSONObject("drivers").getString("disabled"));
                                            edit.putString("UserMobileVerified", response.getJSONObject("drivers").getString("mobile_verified").toString());
                                            edit.putString("UserPaymentVerified", response.getJSONObject("drivers").getString("payment_verified").toString());
                                            edit.putString("UserLicenceVerified", response.getJSONObject("drivers").getString("licence_verified").toString());
                                            edit.putString("UserAvatar", response.getJSONObject("drivers").getString("avatar").toString());
                                            edit.putString("UserLicenceImages", response.getJSONObject("drivers").getString("licence_images").toString());
                                            // Float.parseFloat and Integer.parseInt throw
                                            // NumberFormatException for a missing, non-numeric or
                                            // (minutes) decimal balance; the catch below shows the
                                            // failure alert for it. Because apply() has not run
                                            // yet, none of the preceding values are saved then.
                                            edit.putFloat("UserBalance", Float.parseFloat(response.getJSONObject("drivers").getString("balance")));
                                            edit.putInt("UserMinutesBalance", Integer.parseInt(response.getJSONObject("drivers").getString("minutes_balance")));
                                            // apply() writes to memory at once and to disk in the
                                            // background, so the routing below can run without
                                            // waiting for the write.
                                            edit.apply();
                                            // Route to verification, payment or the map depending on what the driver still has to complete
                                            if (!response.getJSONObject("drivers").getString("mobile_verified").toString().equals("0")) {
                                                // For example mobile_verified "1" with
                                                // payment_verified "0" opens PaymentActivity, "1"
                                                // with "1" opens MapActivity, and mobile_verified
                                                // "0" opens VerificationActivity whatever the
                                                // payment flag is.
                                                if (!response.getJSONObject("drivers").getString("payment_verified").toString().equals("0")) {
                                                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                    MapActivity fragment01 = new MapActivity();
                                                    transaction01.replace(R.id.content_fragment, fragment01);
                                                    transaction01.commit();
                                                } else {
                                                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                    PaymentActivity fragment01 = new PaymentActivity();
                                                    transaction01.replace(R.id.content_fragment, fragment01);
                                                    transaction01.commit();
                                                }
                                            } else {
                                                FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                                transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                VerificationActivity fragment01 = new VerificationActivity();
                                                transaction01.replace(R.id.content_fragment, fragment01);
                                                transaction01.commit();
                                            }
                                        } else {
                                            // Throwing here sends the "0" id case into the same
                                            // catch, and so the same alert, as a malformed
                                            // response.
                                            throw new JSONException("no driver with this email and password");
                                        }
                                    } catch (JSONException | NumberFormatException e) {
                                        // getActivity() is usable as the dialog context here
                                        // because the isAdded check above has passed.
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        final AlertDialog dialog = builder.create();
                                        dialog.setTitle(getResources().getString(R.string.code_login_failure));
                                        dialog.setMessage(getResources().getString(R.string.code_insert_correct_info));
                                        dialog.setIcon(R.drawable.user_not_found);
                                        dialog.show();
                                        // The alert closes itself after 2 seconds for wrong
                                        // credentials and malformed responses, and after 3
                                        // seconds for network errors below.
                                        // The Handler is created on the main thread, where Volley
                                        // delivers its callbacks.
                                        Handler handler = new Handler();
                                        // The delayed dismiss holds the dialog until it runs, so
                                        // the alert closes even if the user never taps it.
                                        handler.postDelayed(new Runnable() {
                                            public void run() {
                                                dialog.dismiss();
                                            }
                                        }, 2000);
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Volley sends timeouts, lost connections and non-2xx HTTP
                                    // answers here, so a rejected Basic header shows the network
                                    // error message, not the wrong-credentials one.
                                    progress.dismiss();
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // Built the same way as the failure alert above; only the
                                    // message and the delay differ.
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    final AlertDialog dialog = builder.create();
                                    dialog.setTitle(getResources().getString(R.string.code_login_failure));
                                    dialog.setMessage(getResources().getString(R.string.code_error_network));
                                    dialog.setIcon(R.drawable.user_not_found);
                                    dialog.show();
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            dialog.dismiss();
                                        }
                                    }, 3000);
                                    error.printStackTrace();
                                }
                            }) {
                        // Overriding getHeaders in this anonymous subclass adds headers to this
                        // one request; Volley calls it when the request is actually sent, so the
                        // credentials are read then and not at tap time.
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<String, String>();
                            String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                            String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                            // The stored username and password are joined with a colon as HTTP
                            // Basic requires; for username u and password p this gives "u:p", and
                            // the header becomes "Basic dTpw".
                            String credentials = enc_username + ":" + enc_password;
                            // NO_WRAP keeps the Base64 text on one line, since a line break inside
                            // a header value would break the Authorization header.
                            String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                            // Sets the JSON content type explicitly next to the Authorization
                            // value on every request sent through this override.
                            headers.put("Content-Type", "application/json");
                            headers.put("Authorization", auth);
                            return headers;
                        }
                    };
                    // Each click adds a request to the app's one queue. Repeated taps therefore
                    // start parallel logins, each with its own progress dialog.
                    RequestQueue queue = requestQueue(getContext());
                    queue.add(jsonRequest);
                }
            }
        });
        return view;
    }

    /**
     * Each of these four lifecycle overrides only calls the superclass and adds no behaviour of
     * its own.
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
     * Overrides the superclass check used to gate the login tap.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no default network exists, which is why null
        // counts as offline before isConnected is asked.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // True only for an active network that is connected; it does not prove the API server can
        // be reached, and an unreachable server still goes to the error listener.
        return networkInfo != null && networkInfo.isConnected();
    }


}
