/*
 * Shows a form prefilled from the default SharedPreferences. On save it posts the four fields as
 * JSON, with Basic credentials taken from SecurePreferences. A successful answer replaces the
 * whole stored driver profile and chooses the next screen. A zero count, a malformed answer or a
 * network error shows a failure dialog that closes itself. RotateBitmap is a static helper that
 * the form does not use.
 */
package gr.cytaza.carsharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the driver's name, email and mobile. A changed mobile comes back unverified, and the
 * driver is then sent to VerificationActivity for the new SMS code.
 */
public class EditUserActivity extends MyFragment {

    /**
     * Bound in onCreateView. updateUser reads them, so it can only run after the view exists.
     */
    EditText firstName, lastName, email, mobile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_edituser, container, false);

        // These are the keys updateUser writes back after a successful save, so the form shows the
        // last saved values, or empty text when a key is missing.
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        firstName = (EditText) view.findViewById(R.id.edit_first_name);
        lastName = (EditText) view.findViewById(R.id.edit_last_name);
        email = (EditText) view.findViewById(R.id.edit_email);
        mobile = (EditText) view.findViewById(R.id.edit_mobile);
        firstName.setText(SP.getString("UserFirstname", ""));
        lastName.setText(SP.getString("UserLastname", ""));
        email.setText(SP.getString("UserEmail", ""));
        mobile.setText(SP.getString("UserMobile", ""));

        Button saveButton = (Button) view.findViewById(R.id.btn_save_user);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUser();
            }
        });

        return view;
    }

    /**
     * POST /api/driver/{UserID}/edit. On success the returned driver is stored under the keys
     * getDriver uses. Offline, nothing is sent.
     */
    public void updateUser() {

        // Offline, the tap does nothing and shows no progress or message.
        if (isNetworkAvailable()) {

            // Both the response and the error listener dismiss this dialog, so every finished
            // request closes it.
            final ProgressDialog progress = ProgressDialog.show(getContext(),
                    getResources().getString(R.string.code_updating_user_data),
                    getResources().getString(R.string.code_please_wait));

            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            // The base URL comes from SecurePreferences and the driver ID from the default
            // preferences. With no UserID stored, "0" is used, which gives
            // <base>/api/driver/0/edit.
            String url = enc_url + "/api/driver/" + SP.getString("UserID", "0") + "/edit";

            JSONObject jsonBody = new JSONObject();
            // put throws only for a null name or a non-finite number, so with these string values
            // the catch is not expected to fire.
            try {
                jsonBody.put("first_name", firstName.getText().toString());
                jsonBody.put("last_name", lastName.getText().toString());
                jsonBody.put("email", email.getText().toString());
                jsonBody.put("mobile", mobile.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progress.dismiss();
                    try {
                        // count is compared as a string. "0" ends here with the info-required
                        // dialog and leaves the stored data unchanged.
                        if (response.getString("count").equals("0")) {
                            showFailure(R.string.code_info_required, 1600);
                            return;
                        }
                        // Only the first driver in the array is used.
                        JSONObject driver = response.getJSONArray("drivers").getJSONObject(0);
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor edit = SP.edit();
                        // A missing or mistyped field throws before apply, so none of these edits
                        // are saved and the old profile stays intact.
                        edit.putString("UserID", driver.getString("id"));
                        edit.putString("UserFirstname", driver.getString("first_name"));
                        edit.putString("UserLastname", driver.getString("last_name"));
                        edit.putString("UserEmail", driver.getString("email"));
                        edit.putString("UserMobile", driver.getString("mobile"));
                        edit.putString("UserMobileVerified", driver.getString("mobile_verified"));
                        edit.putString("UserPaymentVerified", driver.getString("payment_verified"));
                        edit.putString("UserLicenceVerified", driver.getString("licence_verified"));
                        edit.putString("UserAvatar", driver.getString("avatar"));
                        edit.putString("UserLicenceImages", driver.getString("licence_images"));
                        // Going through toString before parsing accepts both a number and a
                        // string: 12.5 or "12.5" gives 12.5f, and 30 or "30" gives 30.
                        edit.putFloat("UserBalance", Float.parseFloat(driver.get("balance").toString()));
                        edit.putInt("UserMinutesBalance", Integer.parseInt(driver.get("minutes_balance").toString()));
                        edit.apply();

                        // A mobile_verified value of "0" sends the driver to verification; any
                        // other value goes to the profile screen.
                        if (driver.getString("mobile_verified").equals("0")) {
                            ((MainActivity) getActivity()).showScreen(new VerificationActivity());
                        } else {
                            ((MainActivity) getActivity()).showScreen(new UserActivity());
                        }
                    } catch (JSONException e) {
                        // Also reached when the answer lacks count or drivers, or when a driver
                        // field is missing.
                        showFailure(R.string.code_info_required, 1600);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP errors show their dialog for 3000 ms, against 1600 ms for
                    // data problems.
                    progress.dismiss();
                    showFailure(R.string.code_error_network, 3000);
                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Headers are built for each request, so changed stored credentials apply to
                    // the next request.
                    Map<String, String> headers = new HashMap<>();
                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String credentials = enc_username + ":" + enc_password;
                    // Standard Basic auth over "username:password": for example, "u:p" becomes
                    // "Basic dTpw". NO_WRAP keeps the header on one line.
                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };
            // Only queues the request; the method returns before any answer arrives.
            requestQueue(getContext()).add(jsonRequest);
        }
    }

    /**
     * code_update_info_fail with the given message, closing itself after delay ms.
     */
    void showFailure(int message, int delay) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle(getResources().getString(R.string.code_update_info_fail));
        dialog.setMessage(getResources().getString(message));
        dialog.setIcon(R.drawable.user_not_found);
        dialog.show();
        // new Handler() binds to the calling thread's looper, so showFailure must run on a looper
        // thread such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, delay);
    }

    /**
     * Returns a copy of source turned 90 degrees clockwise (LicenceActivity's rotate buttons).
     */
    public static Bitmap RotateBitmap(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // Passing filter as true smooths the resampling. Width and height swap in the result: a
        // 400x300 source gives 300x400.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
