/*
 * Sign-up screen shown as a fragment. It collects first and last name, email, a password typed
 * twice and an international mobile number, then posts them as JSON to the driver-creation
 * endpoint of the API whose base URL is kept in secure storage. itemClicked ties the register
 * button's enabled state to the terms checkbox. Each register click runs the checks in a fixed
 * order (password rule, match, emptiness, network, phone) and stops at the first failure with a
 * self-closing dialog. On a successful reply the first returned driver record is copied into the
 * default SharedPreferences, and the fragment in content_fragment is replaced by the verification
 * screen; the login link replaces it with the login screen instead.
 */
package gr.cytaza.carsharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pritazo.linkaapikit.module.helpers.LogHelper;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends MyFragment {

    /**
     * Both fields are set in onCreateView and read later by itemClicked, so itemClicked relies on
     * the view having been created first.
     */
    CheckBox terms_checkbox;
    Button registerButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_register, container, false);

        // Register terms and condition elements
        terms_checkbox = (CheckBox) view.findViewById(R.id.checkBox);
        // Kept as a field rather than a local because itemClicked changes its enabled state and
        // background colour from outside this method.
        registerButton = (Button) view.findViewById(R.id.btn_signup);

        // A CheckBox toggles its checked state before its click listener fires, so itemClicked
        // always sees the state the user just chose.
        terms_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(v);
            }
        });


        // Make Terms & Conditions link clickable on a dialog
        TextView terms = (TextView) view.findViewById(R.id.termslink);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog is built on each tap. The terms string resource is parsed as HTML
                // so its markup is rendered. setCancelable(false) ignores back presses and outside
                // taps, which leaves OK as the only way to close it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.setTitle(getResources().getString(R.string.code_terms_capital));
                dialog.setMessage(Html.fromHtml(getResources().getString(R.string.terms)));
                dialog.setIcon(R.drawable.terms);
                dialog.setCancelable(false);
                dialog.show();

            }
        });

        // Make "Login here" link clickable
        TextView toLogin = (TextView) view.findViewById(R.id.link_login);
        toLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No addToBackStack call is made, so this swap is not recorded on the back stack.
                // The four animations cover enter, exit and their pop counterparts.
                FragmentTransaction transaction01 = getFragmentManager().beginTransaction();

                transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                LoginActivity fragment01 = new LoginActivity();
                transaction01.replace(R.id.content_fragment, fragment01);
                transaction01.commit();

            }
        });


        // Register EditText Fields
        final EditText input_first_name = (EditText) view.findViewById(R.id.input_first_name);
        final EditText input_last_name = (EditText) view.findViewById(R.id.input_last_name);
        final EditText input_email = (EditText) view.findViewById(R.id.input_email);
        final EditText input_password = (EditText) view.findViewById(R.id.input_password);
        final EditText input_reenter_password = (EditText) view.findViewById(R.id.input_reEnterPassword);
        final IntlPhoneInput input_mobile = (IntlPhoneInput) view.findViewById(R.id.input_mobile);


        // Register registerButton interaction for click event
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The password is checked exactly as typed, as it is compared and sent, so a
                // leading or trailing space fails the no-whitespace rule.
                boolean valid = isValidPassword(input_password.getText().toString());

                // Each failure branch builds its own dialog and posts a delayed dismiss through a
                // Handler made on this click's (main) thread. The delay in milliseconds differs
                // per case: 2600 here, 1600 for the password branches and 3000 for the phone.
                if (!valid) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    final android.app.AlertDialog dialog = builder.create();
                    dialog.setTitle(getResources().getString(R.string.code_signup_failure));
                    dialog.setMessage(getResources().getString(R.string.code_password_requirements));
                    dialog.setIcon(R.drawable.user_not_found);
                    dialog.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 2600);

                } else {

                    // if passwords do not match
                    if ((!Objects.equals(input_password.getText().toString(), input_reenter_password.getText().toString()))) {

                        // Objects.equals compares the exact text, case included, so "Abc1" against
                        // "abc1" lands here.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        final android.app.AlertDialog dialog = builder.create();
                        dialog.setTitle(getResources().getString(R.string.code_signup_failure));
                        dialog.setMessage(getResources().getString(R.string.code_update_passwords_missmatch));
                        dialog.setIcon(R.drawable.user_not_found);
                        dialog.show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 1600);

                        // If edit text is empty
                    } else if ((isEditTextEmpty(input_password))) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        final android.app.AlertDialog dialog = builder.create();
                        dialog.setTitle(getResources().getString(R.string.code_signup_failure));
                        dialog.setMessage(getResources().getString(R.string.code_update_passwords_missmatch));
                        dialog.setIcon(R.drawable.user_not_found);
                        dialog.show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 1600);

                    } else {

                        // Check network connection
                        if (isNetworkAvailable() == true) {

                            // Check if mobile number is valid
                            boolean isValidNumber = input_mobile.isValid();

                            // Whether the number is valid is decided by the IntlPhoneInput widget
                            // for the number and country it currently holds; getNumber is only
                            // read after that check passes.
                            if (isValidNumber) {

                                String myInternationalNumber = input_mobile.getNumber();

                                // Initialize Progress Dialog
                                final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading),
                                        getResources().getString(R.string.code_please_wait));

                                // Get API URL from secure storage
                                String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");

                                // Compose API adress
                                String url = enc_url + "/api/driver/add";


                                // balance is always sent as the string "0". A JSONException from
                                // put is only printed, and the request still goes out with
                                // whatever fields were added before it.
                                JSONObject jsonBody = new JSONObject();
                                try {
                                    jsonBody.put("first_name", input_first_name.getText().toString());
                                    jsonBody.put("last_name", input_last_name.getText().toString());
                                    jsonBody.put("email", input_email.getText().toString());
                                    jsonBody.put("password", input_password.getText().toString());
                                    jsonBody.put("mobile", myInternationalNumber.toString());
                                    jsonBody.put("balance", "0");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Volley delivers both listeners on the main thread. Each listener
                                // dismisses the progress dialog before its isAdded check, so the
                                // spinner closes even when the fragment has been detached.
                                JsonObjectRequest jsonRequest = new JsonObjectRequest
                                        (Request.Method.POST, url, jsonBody,
                                                new Response.Listener<JSONObject>() {

                                                    @Override
                                                    public void onResponse(JSONObject response) {

                                                        // Stop progress bar
                                                        progress.dismiss();
                                                        // An answer that comes after the user left
                                                        // this screen is dropped: the account exists
                                                        // on the server, but is not stored here.
                                                        if (!isAdded()) {
                                                            return;
                                                        }

                                                        try {

                                                            // The full response, including the returned driver
                                                            // fields, is logged through LogHelper at error
                                                            // level.
                                                            LogHelper.e("++ THE RESPONSE ++", response.toString());

                                                            // False request
                                                            if (response.getString("count").toString().equals("0")) {

                                                                // A count of "0" is treated as a refused sign-up.
                                                                // getString turns a numeric count into text, so both
                                                                // 0 and "0" reach this branch, while a missing count
                                                                // key throws into the catch below.
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                                final android.app.AlertDialog dialog = builder.create();
                                                                dialog.setTitle(getResources().getString(R.string.code_signup_failure));
                                                                dialog.setMessage(getResources().getString(R.string.code_info_required));
                                                                dialog.setIcon(R.drawable.user_not_found);
                                                                dialog.show();
                                                                new Handler().postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        dialog.dismiss();
                                                                    }
                                                                }, 2000);


                                                            } else {

                                                                // Open the default SharedPreference file
                                                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

                                                                // We open the edit method to edit the SP
                                                                SharedPreferences.Editor edit = SP.edit();

                                                                // Every stored value comes from the first element of
                                                                // the drivers array. An empty array or any missing
                                                                // key throws JSONException, so apply is skipped and
                                                                // none of these edits are written.
                                                                edit.putString("UserID", response.getJSONArray("drivers").getJSONObject(0).getString("id").toString());
                                                                edit.putString("UserFirstname", response.getJSONArray("drivers").getJSONObject(0).getString("first_name"));
                                                                edit.putString("UserLastname", response.getJSONArray("drivers").getJSONObject(0).getString("last_name"));
                                                                edit.putString("UserEmail", response.getJSONArray("drivers").getJSONObject(0).getString("email"));
                                                                edit.putString("UserMobile", response.getJSONArray("drivers").getJSONObject(0).getString("mobile"));
                                                                edit.putString("UserMobileVerified", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_verified").toString());
                                                                edit.putString("UserPaymentVerified", response.getJSONArray("drivers").getJSONObject(0).getString("payment_verified").toString());
                                                                edit.putString("UserLicenceVerified", response.getJSONArray("drivers").getJSONObject(0).getString("licence_verified").toString());
                                                                edit.putString("UserAvatar", response.getJSONArray("drivers").getJSONObject(0).getString("avatar").toString());
                                                                edit.putString("UserLicenceImages", response.getJSONArray("drivers").getJSONObject(0).getString("licence_images").toString());
                                                                // Float.parseFloat and Integer.parseInt throw
                                                                // NumberFormatException for a non-numeric balance,
                                                                // which the catch below handles like a JSONException
                                                                // before anything is stored.
                                                                edit.putFloat("UserBalance", Float.parseFloat(response.getJSONArray("drivers").getJSONObject(0).getString("balance")));
                                                                // minutes_balance must be a whole number: "30" is
                                                                // stored as 30, while "30.5" throws
                                                                // NumberFormatException.
                                                                edit.putInt("UserMinutesBalance", Integer.parseInt(response.getJSONArray("drivers").getJSONObject(0).getString("minutes_balance")));

                                                                // Required to commit changes
                                                                edit.apply();

                                                                // apply writes the preferences asynchronously. The
                                                                // verification screen then replaces this one, again
                                                                // without a back-stack entry.
                                                                FragmentTransaction transaction01 = getFragmentManager().beginTransaction();

                                                                transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                                                                VerificationActivity fragment01 = new VerificationActivity();
                                                                transaction01.replace(R.id.content_fragment, fragment01);
                                                                transaction01.commit();
                                                            }
                                                        } catch (JSONException | NumberFormatException e) {

                                                            // Parse errors and number-format errors both show
                                                            // the same info_required message as a count of "0";
                                                            // the stack trace is printed after the dialog is
                                                            // shown.
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                            final android.app.AlertDialog dialog = builder.create();
                                                            dialog.setTitle(getResources().getString(R.string.code_signup_failure));
                                                            dialog.setMessage(getResources().getString(R.string.code_info_required));
                                                            dialog.setIcon(R.drawable.user_not_found);
                                                            dialog.show();
                                                            new Handler().postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    dialog.dismiss();
                                                                }
                                                            }, 2000);

                                                            e.printStackTrace();
                                                        }

                                                    }
                                                }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {

                                                // Stop progress bar
                                                progress.dismiss();
                                                // Same detach check as in onResponse. A request that
                                                // gets no answer within the 20 s timeout also
                                                // arrives here as a VolleyError and shows the
                                                // network message.
                                                if (!isAdded()) {
                                                    return;
                                                }

                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                final android.app.AlertDialog dialog = builder.create();
                                                dialog.setTitle(getResources().getString(R.string.code_signup_failure));
                                                dialog.setMessage(getResources().getString(R.string.code_error_network));
                                                dialog.setIcon(R.drawable.user_not_found);
                                                dialog.show();
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialog.dismiss();
                                                    }
                                                }, 3000);

                                                // debug
                                                error.printStackTrace();

                                            }
                                        }) {

                                    // Volley calls this when it performs the request, so the API
                                    // credentials are read from secure storage at send time rather
                                    // than when the request is built. A missing key yields an
                                    // empty string on that side of the colon.
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {

                                        Map<String, String> headers = new HashMap<String, String>();

                                        // Get API USERNAME from secure storage
                                        String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");

                                        // Get API PASSWORD from secure storage
                                        String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");

                                        // Generate the Basic Authentication String
                                        String usrCredentinals = enc_username + ":" + enc_password;
                                        // For example, user "u" and password "p" become "u:p"
                                        // before encoding. NO_WRAP keeps the Base64 text free of
                                        // line breaks, which a single header value needs.
                                        String auth = "Basic " + Base64.encodeToString(usrCredentinals.getBytes(), Base64.NO_WRAP);
                                        headers.put("Content-Type", "application/json");
                                        headers.put("Authorization", auth);
                                        return headers;
                                    }
                                };
                                // Add timeout (20s)
                                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));

                                // Execute request
                                RequestQueue requestQueue = requestQueue(getContext());
                                // The retry policy set just above means a 20,000 ms timeout and
                                // zero retries, so the backoff multiplier of 1 never comes into
                                // play. requestQueue is inherited from the base fragment class.
                                requestQueue.add(jsonRequest);

                            } else {

                                // The phone widget rejected the number; this dialog stays up for
                                // 3000 ms.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                final android.app.AlertDialog dialog = builder.create();
                                dialog.setTitle(getResources().getString(R.string.code_signup_failure));
                                dialog.setMessage(getResources().getString(R.string.code_use_valid_mobile));
                                dialog.setIcon(R.drawable.user_not_found);
                                dialog.show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                    }
                                }, 3000);

                            }
                        }
                    }
                }
            }

        });

        return view;

    }


    // Check if editText is empty or not
    private boolean isEditTextEmpty(EditText t) {
        // Trimming first means "   " counts as empty. A length can't be negative, so <= 0 works
        // the same as == 0.
        return t.getText().toString().trim().length() <= 0;
    }

    // Require a digit, a lower and an upper case letter, no whitespace and at least 4 characters
    public boolean isValidPassword(String password) {

        Pattern pattern;
        Matcher matcher;

        // Each lookahead checks one rule against the whole string: (?=\\S+$) rejects any
        // whitespace and .{4,} sets the minimum length. Only ASCII letters count as lower or upper
        // case. "abC1" passes, "abcd1" fails with no capital, "Ab1" is too short and "Ab 12" fails
        // on the space.
        final String PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{4,}$";

        // The pattern is compiled again on every call. matches() requires the whole input to
        // match, not just a prefix.
        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);

        return matcher.matches();

    }


    // If check box state changes
    public void itemClicked(View v) {

        // Unchecked disables the button and gives it a fixed colour. Checked re-enables it with
        // appMainColor taken from the resources.
        if (terms_checkbox.isChecked() == false) {
            registerButton.setEnabled(false);
            registerButton.setBackgroundColor(Color.parseColor("#d9d9d9"));

        } else {
            registerButton.setEnabled(true);
            registerButton.setBackgroundColor(getContext().getResources().getColor(R.color.appMainColor));
        }

    }

    /**
     * These lifecycle overrides only forward to the superclass and add no behaviour of their own.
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
     * Overrides the base-class check. It returns true only when an active network exists and
     * reports itself connected, which does not show that the API server will answer.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(getContext().CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
