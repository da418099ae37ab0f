/*
 * Lets a driver confirm their mobile number with an SMS code. The screen reads UserID and
 * UserMobile from the default SharedPreferences and shows the number. It offers three actions:
 * edit the account, ask the server to resend the code, or post the typed code for verification.
 * Both network calls build the URL from a base stored in SecurePreferences and send Basic
 * credentials read from the same store. Each response handler dismisses the progress dialog first
 * and then stops if the fragment is detached. On a successful verification, it stores the driver's
 * verified flag and ID and moves on to UserActivity or SelectPriceActivity, depending on the
 * payment flag.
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
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alimuzaffar.lib.pin.PinEntryEditText;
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

public class VerificationActivity extends MyFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_verification, container, false);
        final EditText emailInput = (EditText) view.findViewById(R.id.input_email);
        final EditText passwordInput = (EditText) view.findViewById(R.id.input_password);
        final TextView phone_number = (TextView) view.findViewById(R.id.phone_number);
        TextView edit_account = (TextView) view.findViewById(R.id.edit_account);
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Falls back to "0" when no user is stored, and that string is then sent as driver_id in
        // both requests.
        final String LinkaUserID = SP.getString("UserID", "0");
        String UserPhone = SP.getString("UserMobile", "0");
        // Shows "0" when no number has been stored.
        phone_number.setText(UserPhone.toString());

        final PinEntryEditText pinEntry;
        pinEntry = (PinEntryEditText) view.findViewById(R.id.txt_pin_entry);
        // getTransformation returns the text unchanged, so the entered digits stay readable rather
        // than masked.
        pinEntry.setTransformationMethod(new NumericKeyBoardTransformationMethod());
        // Click to Edit Account Phonenumber
        edit_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                EditUserActivity fragment01 = new EditUserActivity();
                // Replaces the current screen without adding to the back stack, so Back does not
                // return to verification from the edit screen.
                transaction01.replace(R.id.content_fragment, fragment01);
                transaction01.commit();
            }
        });

        // SMS Resend Verification Code when Button is clicked
        View SMSButton = view.findViewById(R.id.link_sms);
        SMSButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears any typed code so an old code is not submitted after a new SMS is
                // requested.
                pinEntry.setText(null);

                // With no connection, the click does nothing and shows no message.
                if (isNetworkAvailable()) {
                    final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading),
                            getResources().getString(R.string.code_please_wait));
                    String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
                    // The resend endpoint path is appended to the stored base URL.
                    final String url = enc_url + "/api/driver/mobile_verification/resend";
                    final JSONObject jsonBody = new JSONObject();
                    try {
                        jsonBody.put("driver_id", LinkaUserID.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // Dismissed before the isAdded check so the spinner closes
                                    // even when the fragment has been detached meanwhile.
                                    progress.dismiss();
                                    // getResources and getActivity need an attached fragment;
                                    // without this return, a late answer would fail while building
                                    // dialogs.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    try {
                                        // Success means drivers.id is anything other than "0". For
                                        // example, {"drivers":{"id":"42"}} shows the success
                                        // dialog, while {"drivers":{"id":"0"}} shows the failure
                                        // dialog. A missing drivers object or id throws
                                        // JSONException and lands in the catch below.
                                        if (!response.getJSONObject("drivers").getString("id").toString().equals("0")) {
                                            // The success dialog waits for the OK tap, while every
                                            // failure dialog in this screen closes on its own.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this.getActivity());
                                            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Ok Action
                                                    dialog.dismiss();
                                                }
                                            });

                                            AlertDialog dialog = builder.create();
                                            dialog.setTitle(getResources().getString(R.string.code_sms_success));
                                            dialog.setMessage(getResources().getString(R.string.code_insert_new_code));
                                            dialog.setIcon(R.drawable.user_not_found);
                                            dialog.show();

                                        } else {
                                            // Send Error Message
                                            AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this.getActivity());
                                            final AlertDialog dialog = builder.create();

                                            dialog.setTitle(getResources().getString(R.string.code_sms_failure));
                                            dialog.setMessage(getResources().getString(R.string.code_try_again_later));
                                            dialog.setIcon(R.drawable.user_not_found);
                                            dialog.show();

                                            // Closes the failure dialog after 2000 ms. Handler()
                                            // binds to the current thread's looper, which is the
                                            // main thread where Volley delivers responses.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialog.dismiss();
                                                }
                                            }, 2000L);
                                        }
                                    } catch (JSONException e) {
                                        // A malformed answer gets the same failure dialog as a
                                        // server refusal.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this.getActivity());
                                        final AlertDialog dialog = builder.create();

                                        dialog.setTitle(getResources().getString(R.string.code_sms_failure));
                                        dialog.setMessage(getResources().getString(R.string.code_try_again_later));
                                        dialog.setIcon(R.drawable.user_not_found);
                                        dialog.show();

                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                            }
                                        }, 2000L);
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Connection Error Action
                            progress.dismiss();
                            if (!isAdded()) {
                                return;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this.getActivity());
                            final AlertDialog dialog = builder.create();

                            // Connection errors reuse the SMS failure title but show a connection
                            // message for 3000 ms instead of 2000.
                            dialog.setTitle(getResources().getString(R.string.code_sms_failure));
                            dialog.setMessage(getResources().getString(R.string.code_connection_error));
                            dialog.setIcon(R.drawable.user_not_found);
                            dialog.show();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            }, 3000L);
                            error.printStackTrace();
                        }
                    }) {
                        // Getter for Headers of Volley Request
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            // Volley calls this when it sends the request, so the stored
                            // credentials are read at send time rather than at click time.
                            Map<String,String> headers = new HashMap<String, String>();
                            String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                            String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                            String credentials = enc_username+":"+enc_password;
                            // Builds a Basic header from "username:password". NO_WRAP keeps the
                            // value on one line without a trailing newline. For example, "u:p"
                            // encodes to "dTpw", giving "Basic dTpw".
                            String auth = "Basic "
                                    + Base64.encodeToString(credentials.getBytes(),
                                    Base64.NO_WRAP);
                            headers.put("Content-Type", "application/json");
                            headers.put("Authorization", auth);
                            return headers;
                        }
                    };
                    // Every click adds a request to the app's one queue.
                    RequestQueue requestQueue = requestQueue(getContext());
                    requestQueue.add(jsonRequest);
                }
            }
        });

        // If User Click to Verify Button
        Button verifyButton = (Button) view.findViewById(R.id.btn_verify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As with resend, nothing happens while offline.
                if (isNetworkAvailable()) {
                    // Show Progress Dialog
                    final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading),
                            getResources().getString(R.string.code_please_wait));
                    String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
                    // Same base URL as resend, with the verify path.
                    final String url = enc_url + "/api/driver/mobile_verification/verify";
                    final JSONObject jsonBody = new JSONObject();
                    try {
                        jsonBody.put("driver_id", LinkaUserID.toString());
                        // Sends the code exactly as typed, even empty or short. Only the server
                        // judges it.
                        jsonBody.put("verification", pinEntry.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Volley Request Object Creation
                    JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    progress.dismiss();
                                    // An answer that comes after the user left this screen is
                                    // dropped; the next getDriver refreshes the stored flag.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    FragmentTransaction transaction01;
                                    try {
                                        // Both checks must pass: a non-"0" id and mobile_verified
                                        // equal to "1". For example, id "42" with mobile_verified
                                        // "0" shows the confirmation failure dialog.
                                        if (!response.getJSONObject("drivers").getString("id").toString().equals("0") && response.getJSONObject("drivers").getString("mobile_verified").toString().equals("1")) {
                                            final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                            SharedPreferences.Editor edit = SP.edit();
                                            // The value written is always "1" here because the
                                            // branch required it. UserID is also overwritten with
                                            // the id from the server.
                                            edit.putString("UserMobileVerified", response.getJSONObject("drivers").getString("mobile_verified").toString());
                                            edit.putString("UserID", response.getJSONObject("drivers").getString("id").toString());
                                            edit.apply();

                                            // Payment already verified -- Activate UserActivity
                                            if (!response.getJSONObject("drivers").getString("payment_verified").toString().equals("0")) {
                                                transaction01 = getFragmentManager().beginTransaction();
                                                transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                UserActivity fragment01 = new UserActivity();
                                                // Replaces this screen with no back-stack entry, so
                                                // Back cannot return to the code entry.
                                                transaction01.replace(R.id.content_fragment, fragment01);
                                                transaction01.commit();
                                            } else {
                                                // No Payment to Verify User -- Activate SelectPriceActivity
                                                transaction01 = getFragmentManager().beginTransaction();
                                                transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                // Drivers whose payment_verified is "0" go on to
                                                // choose a price.
                                                SelectPriceActivity fragment01 = new SelectPriceActivity();
                                                transaction01.replace(R.id.content_fragment, fragment01);
                                                transaction01.commit();
                                            }

                                        } else {
                                            // Reached when the id is "0" or the number is not
                                            // confirmed. Both cases prompt for the code again.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this.getActivity());
                                            final AlertDialog dialog = builder.create();

                                            dialog.setTitle(getResources().getString(R.string.code_confirmation_failure));
                                            dialog.setMessage(getResources().getString(R.string.code_insert_confirmation_code));
                                            dialog.setIcon(R.drawable.user_not_found);
                                            dialog.show();

                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialog.dismiss();
                                                }
                                            }, 2000L);
                                        }
                                    } catch (JSONException e) {
                                        // A malformed answer is reported as a wrong code, with the
                                        // same title and message.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this.getActivity());
                                        final AlertDialog dialog = builder.create();

                                        dialog.setTitle(getResources().getString(R.string.code_confirmation_failure));
                                        dialog.setMessage(getResources().getString(R.string.code_insert_confirmation_code));
                                        dialog.setIcon(R.drawable.user_not_found);
                                        dialog.show();

                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                            }
                                        }, 2000L);
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progress.dismiss();
                            // Same guard as in the success path, because the dialog below needs an
                            // attached fragment.
                            if (!isAdded()) {
                                return;
                            }
                            // Connection Error Actions
                            AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this.getActivity());
                            final AlertDialog dialog = builder.create();

                            // A network failure shows the connection message for 3000 ms rather
                            // than the code prompt.
                            dialog.setTitle(getResources().getString(R.string.code_confirmation_failure));
                            dialog.setMessage(getResources().getString(R.string.code_connection_error));
                            dialog.setIcon(R.drawable.user_not_found);
                            dialog.show();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            }, 3000L);
                            error.printStackTrace();
                        }
                    }) {
                        // Getter for Headers of Volley Request
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            // Same header construction as the resend request, with credentials
                            // read at send time.
                            Map<String,String> headers = new HashMap<String, String>();
                            String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                            String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                            String credentials = enc_username+":"+enc_password;
                            String auth = "Basic "
                                    + Base64.encodeToString(credentials.getBytes(),
                                    Base64.NO_WRAP);
                            headers.put("Content-Type", "application/json");
                            headers.put("Authorization", auth);
                            return headers;
                        }
                    };
                    // The verify request goes through the same requestQueue helper as resend.
                    RequestQueue requestQueue = requestQueue(getContext());
                    requestQueue.add(jsonRequest);
                }
            }
        });

        return view;

    }

    /**
     * This override and the three lifecycle overrides after it only call the superclass.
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
     * Overrides the parent's check. It returns false when no network is active and otherwise
     * reports whether the active network is connected.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Subclasses PasswordTransformationMethod but returns the source text unchanged, so the pin
     * field shows its characters as entered.
     */
    private class NumericKeyBoardTransformationMethod extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return source;
        }
    }

}
