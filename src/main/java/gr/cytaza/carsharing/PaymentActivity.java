/*
 * Shows a payment form and, once the card form opened by the agree button returns card data,
 * charges a stored amount in cents through a chain of POST requests in which each success listener
 * starts the next step: create an order, register the card for a token, run the transaction,
 * record the payment, credit the driver. The steps pass values to one another through the default
 * SharedPreferences, and updateUserDB removes those keys at the end. onCreateView must run first,
 * since it loads the amount and package fields the chain sends. Each step does nothing when
 * offline; chain failures show a dialog and then open SelectPriceActivity, while success opens
 * PaymentsActivity.
 */
package gr.cytaza.carsharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cooltechworks.creditcarddesign.CardEditActivity;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The transactions below place it into R.id.content_fragment as a fragment. Its instance fields
 * carry the amount and package values loaded in onCreateView over to the requests that run much
 * later, after the card form returns.
 */
public class PaymentActivity extends MyFragment {
    /**
     * Amount in cents: onCreateView divides it by 100 for display, so the default "500" shows as
     * 5.00€. A non-empty PaymentAmount preference replaces it, and the same string is sent
     * unchanged by startPayment, updatePaymentsDB and updateUserDB.
     */
    String amount = "500";
    /**
     * PaymentHours, PaymentVIP and PaymentDuration are read in onCreateView, with an empty string
     * when the key is absent, and are sent only by updateUserDB. They stay null until onCreateView
     * has run, so the toString calls in updateUserDB depend on it.
     */
    String PaymentHours;
    String PaymentVIP;
    String PaymentDuration;

    /**
     * Builds the form, loads the amount and package values, and wires the card-number formatter,
     * the expiry picker and the agree button. The offline check does not return early, so the form
     * is still inflated and shown underneath the connection dialog.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (!isNetworkAvailable()) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            // The dialog's only button is OK, and pressing it leaves this screen for
            // SelectPriceActivity, because the later steps each check connectivity again and would
            // do nothing.
            alertDialog.setPositiveButton(getResources().getString(R.string.code_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                            String UserPaymentVerified = SP.getString("UserPaymentVerified", "");
                            FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                            transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            SelectPriceActivity fragment01 = new SelectPriceActivity();
                            transaction01.replace(R.id.content_fragment, fragment01);
                            transaction01.commit();
                        }
                    });
            final AlertDialog dialog = alertDialog.create();
            dialog.setTitle(getResources().getString(R.string.code_connection_error));
            dialog.setMessage(getResources().getString(R.string.code_need_internet_to_pay));
            dialog.setIcon(R.drawable.nowifi);
            dialog.show();
        }


        // Drops child views of the container that are still animating out, so the new layout is
        // not drawn under a leftover exit animation of the previous fragment.
        container.clearDisappearingChildren();

        View view = inflater.inflate(R.layout.activity_payment, container, false);

        Button agree = (Button) view.findViewById(R.id.btn_agreepayment);
        agree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Intent CardEdit = new Intent(getContext(), CardEditActivity.class);
                // Request code 2 is never compared in onActivityResult, so any result delivered to
                // this fragment is treated as the card form's result.
                startActivityForResult(CardEdit, 2);
            }
        });

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        String PaymentAmount = SP.getString("PaymentAmount", "");
        PaymentHours = SP.getString("PaymentHours", "");
        PaymentVIP = SP.getString("PaymentVIP", "");
        PaymentDuration = SP.getString("PaymentDuration", "");
        String amountText = "";
        // PaymentAmount decides both the amount and the heading: empty keeps the 500 default and
        // shows the sign-up text, anything else becomes the amount and shows the account-update
        // text.
        if (!PaymentAmount.equals("")) {
            amount = PaymentAmount;
            amountText = getResources().getString(R.string.code_update_account_with_amount);
        } else {
            amountText = getResources().getString(R.string.code_signup_amount);
        }
        TextView text = (TextView) view.findViewById(R.id.amountText);
        text.setText(amountText);


        final EditText payment_number = (EditText) view.findViewById(R.id.payment_number);
        final EditText payment_cvc = (EditText) view.findViewById(R.id.payment_cvc);

        // Both fields get a PasswordTransformationMethod subclass whose transformation returns the
        // text unchanged, so the digits stay visible as typed.
        payment_number.setTransformationMethod(new NumericKeyBoardTransformationMethod());
        payment_cvc.setTransformationMethod(new NumericKeyBoardTransformationMethod());

        // Regroups the card number into blocks of four digits after every edit, and keeps the
        // cursor next to the character the user was editing rather than letting setText move it.
        payment_number.addTextChangedListener(new TextWatcher() {
            // Set in beforeTextChanged when the text about to be replaced is exactly one space;
            // read and cleared in afterTextChanged to step the cursor back one place.
            private boolean spaceDeleted;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // subSequence(start, start + count) is the range about to be replaced: a Backspace
                // over a space gives " " and sets the flag, while typing replaces nothing (count
                // 0), gives an empty range and clears it.
                spaceDeleted = " ".equals(s.subSequence(start, start + count).toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void afterTextChanged(Editable editable) {
                // setText would call this watcher again and recurse without end, so the watcher
                // detaches itself for the rewrite and reattaches as its last step.
                payment_number.removeTextChangedListener(this);
                int cursorPosition = payment_number.getSelectionStart();
                String withSpaces = formatText(editable);
                payment_number.setText(withSpaces);
                // Shifts the cursor by the number of spaces the reformat added or removed.
                // Example: typing a fifth digit after "1234" leaves "12345" with the cursor at 5;
                // the formatted "1234 5" is one character longer, so the cursor goes to 6, just
                // after the new digit.
                payment_number.setSelection(cursorPosition + (withSpaces.length() - editable.length()));
                // formatText rebuilds the spacing from the digits alone, so a deleted space comes
                // straight back. Example: Backspace after "1234 " gives "12345" with the cursor at
                // 4, the reformat restores "1234 5" and moves the cursor to 5, and this step moves
                // it to 4, so the next Backspace removes the "4" instead of the same space again.
                if (spaceDeleted) {
                    payment_number.setSelection(payment_number.getSelectionStart() - 1);
                    spaceDeleted = false;
                }
                payment_number.addTextChangedListener(this);
            }

            // Keeps only digit characters and puts a single space before the 5th, 9th, 13th digit
            // and so on. Both "12345678 9" and "123-4567-89" become "1234 5678 9", and text
            // without digits becomes empty.
            private String formatText(CharSequence text) {
                StringBuilder formatted = new StringBuilder();
                int count = 0;
                for (int i = 0; i < text.length(); ++i) {
                    if (Character.isDigit(text.charAt(i))) {
                        // count > 0 prevents a leading space; count % 4 == 0 is true once each
                        // full block of four digits has been written.
                        if (count % 4 == 0 && count > 0)
                            formatted.append(" ");
                        formatted.append(text.charAt(i));
                        ++count;
                    }
                }
                return formatted.toString();
            }
        });


        TextView TheAmount = (TextView) view.findViewById(R.id.amount);
        // amount is in cents: "500" parses to 500, dividing by 100 gives 5.0, and "%.2f" renders
        // "5.00", with the decimal mark following the default locale. A PaymentAmount that is not
        // a number makes parseFloat throw NumberFormatException here.
        Float TheAmountFloat = Float.parseFloat(amount) / 100;
        String TheAmountStringToEuros = String.format("%.2f", TheAmountFloat);
        TheAmount.setText(getResources().getString(R.string.code_amount) + TheAmountStringToEuros + "€");


        //===start datepicker===
        final EditText payment_date = (EditText) view.findViewById(R.id.payment_date);
        final EditText payment_number2 = (EditText) view.findViewById(R.id.payment_number);
        final EditText payment_cvc2 = (EditText) view.findViewById(R.id.payment_cvc);
        final EditText payment_holdername = (EditText) view.findViewById(R.id.payment_holdername);

        final Calendar myCalendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "yyyy-MM-dd";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                payment_date.setText(sdf.format(myCalendar.getTime()));
            }

        };

        // Tapping the expiry field opens a date picker positioned at today and writes the chosen
        // year and two-digit month back into the field.
        payment_date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Get Current Date
                final Calendar c = Calendar.getInstance();
                // Today's date goes into the mYear/mMonth/mDay fields because the anonymous
                // listener below compares the picked date against them.
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);


                DatePickerDialog dpd = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // Display Selected date in TextView
                                if (year < mYear)
                                    view.updateDate(mYear, mMonth, mDay);

                                // Together with the year check above, these comparisons catch any
                                // pick earlier than today, by year, then by month within this
                                // year, then by day within this month, and move the picker widget
                                // back to today.
                                if (monthOfYear < mMonth && year == mYear)
                                    view.updateDate(mYear, mMonth, mDay);


                                if (dayOfMonth < mDay && year == mYear && monthOfYear == mMonth)
                                    view.updateDate(mYear, mMonth, mDay);

                                NumberFormat f;
                                // "00" pads to two digits, and monthOfYear is zero-based, so
                                // January (0) is written as "01" and December (11) as "12". Only
                                // year and month reach the field; the day is dropped.
                                f = new DecimalFormat("00");
                                String theMonth = f.format(monthOfYear + 1);
                                payment_date.setText(year + "-" + theMonth);


                            }
                        }, mYear, mMonth, mDay);

                // With the current time as the minimum date, the picker itself does not offer past
                // days.
                dpd.getDatePicker().setMinDate(System.currentTimeMillis());
                dpd.show();
            }
        });

        //===end datepicker===
        Button paymentButton = (Button) view.findViewById(R.id.btn_paymnet);
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });


        return view;
    }

    /**
     * Returns the source unchanged, so although the fields hold a PasswordTransformationMethod
     * instance, their characters are shown as typed rather than masked.
     */
    private class NumericKeyBoardTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return source;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        Activity acti = getActivity();
        if (resultCode == Activity.RESULT_OK) {
            // getStringExtra gives null for a missing extra, which the checks below turn into the
            // alert instead of a crash.
            String cardHolderName = data.getStringExtra("card_holder_name");
            String cardNumber = data.getStringExtra("card_number");
            String cardExpiry = data.getStringExtra("card_expiry");
            String cardCVV = data.getStringExtra("card_cvv");

            // Each of the four extras must be non-null and long enough: expiry of at least 5
            // characters, a non-empty holder name, a number of at least 15 characters and a CVV of
            // at least 3. Formatting spaces count toward the number's length.
            if (cardExpiry != null && cardHolderName != null && cardNumber != null && cardCVV != null
                    && cardExpiry.toString().length() > 4 && cardHolderName.toString().length() > 0 && cardNumber.toString().length() > 14 && cardCVV.toString().length() > 2) {
                // The expiry is read as two month characters, a skipped character at index 2, then
                // two year characters. The year gets a "20" prefix and the result is year-month,
                // which setPaymentData extends with "-01".
                String yearToSend = "20" + cardExpiry.substring(3, 5);
                String monthToSend = cardExpiry.substring(0, 2);
                String newDate = yearToSend + "-" + monthToSend;

                // The card data reaches setPaymentData only as method arguments; none of it is
                // written to preferences.
                startPayment(cardNumber, newDate, cardCVV, cardHolderName);
            } else {
                showAlert();
            }
        } else {
            showAlert();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose: OK replaces the screen with a fresh
     * PaymentActivity to try the card form again, and Back goes to MapActivity.
     */
    public void showAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setPositiveButton(getResources().getString(R.string.code_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                        transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        PaymentActivity fragment01 = new PaymentActivity();
                        transaction01.replace(R.id.content_fragment, fragment01);
                        transaction01.commit();
                    }
                });
        alertDialog.setNegativeButton(getResources().getString(R.string.code_back),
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


        final AlertDialog dialog = alertDialog.create();
        dialog.setTitle(getResources().getString(R.string.code_payment_failure));
        dialog.setMessage(getResources().getString(R.string.code_insert_required_card_data));
        dialog.setIcon(R.drawable.user_not_found);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * First step: creates an order for amount at viva_url + "/api/orders" with the viva_source
     * value as SourceCode. When Success reads "true", it saves OrderCode and hands the card data
     * to setPaymentData. Any other Success value, a missing field or a network error ends the
     * chain with a failure dialog.
     */
    public void startPayment(final String CreditCard, final String payment_date, final String CVC, final String payment_holdername) {
        if (isNetworkAvailable()) {

            // Every listener below dismisses this dialog first, so it is shown for exactly the
            // time the request is in flight.
            final ProgressDialog progress = ProgressDialog.show(getContext(),
                    getResources().getString(R.string.code_loading),
                    getResources().getString(R.string.code_please_wait));         /* Send POST to server */
            String enc_viva_url = SecurePreferences.getStringValue(getContext(), "viva_url", "");
            String url = enc_viva_url + "/api/orders";
            final JSONObject jsonBody = new JSONObject();
            // A JSONException while building the body is only logged, and the request is still
            // sent with whatever fields were put before it.
            try {
                String enc_viva_source = SecurePreferences.getStringValue(getContext(), "viva_source", "");
                jsonBody.put("Amount", amount);
                jsonBody.put("SourceCode", enc_viva_source);

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url,
                    jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progress.dismiss();
                    try {
                        // JSONObject.getString turns a boolean true into "true", and a missing
                        // Success key throws into the catch below rather than reaching the else
                        // branch.
                        if (response.getString("Success").toString().equals("true")) {
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor edit = SP.edit();
                            // OrderCode is saved here because doPayment reads it from preferences
                            // once the card step has finished.
                            edit.putString("PaymentOrderCode", response.getString("OrderCode").toString());
                            edit.apply();

                            setPaymentData(CreditCard, payment_date, CVC, payment_holdername);

                        } else {
                            // The gateway refused to create the order: nothing was charged.
                            showFailureThenPackages(R.string.code_payment_failure, R.string.code_please_try_again, 3000);
                        }
                    } catch (JSONException e) {

                        progress.dismiss();

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        final AlertDialog dialog = alertDialog.create();
                        dialog.setTitle(getResources().getString(R.string.code_payment_failure));
                        dialog.setMessage(getResources().getString(R.string.code_viva_connection_error));
                        dialog.setIcon(R.drawable.user_not_found);
                        dialog.show();

                        // new Handler() posts to the Looper of the thread running this listener,
                        // which delays the navigation by three seconds so the dialog can be read
                        // first.
                        new android.os.Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                        // The fragment can be detached during the wait, and
                                        // getFragmentManager() would then return null, so
                                        // navigation is skipped in that case.
                                        if (!isAdded()) {
                                            return;
                                        }
                                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                        String UserPaymentVerified = SP.getString("UserPaymentVerified", "");
                                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                        transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        SelectPriceActivity fragment01 = new SelectPriceActivity();
                                        transaction01.replace(R.id.content_fragment, fragment01);
                                        transaction01.commit();
                                    }
                                }, 3000);

                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Network errors, timeouts and responses with a status outside 200–299 arrive
                    // here. With zero retries configured there is exactly one attempt.
                    progress.dismiss();

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    final AlertDialog dialog = alertDialog.create();
                    dialog.setTitle(getResources().getString(R.string.code_payment_failure));
                    dialog.setMessage(getResources().getString(R.string.code_viva_connection_error));
                    dialog.setIcon(R.drawable.user_not_found);
                    dialog.show();

                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    dialog.dismiss();
                                    if (!isAdded()) {
                                        return;
                                    }
                                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    String UserPaymentVerified = SP.getString("UserPaymentVerified", "");
                                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    SelectPriceActivity fragment01 = new SelectPriceActivity();
                                    transaction01.replace(R.id.content_fragment, fragment01);
                                    transaction01.commit();
                                }
                            }, 3000);

                    error.printStackTrace();
                }
            }) {
                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();

                    String enc_viva_merchant = SecurePreferences.getStringValue(getContext(), "viva_merchant", "");
                    String enc_viva_apikey = SecurePreferences.getStringValue(getContext(), "viva_apikey", "");

                    // Basic authentication uses viva_merchant and viva_apikey joined by a colon.
                    // NO_WRAP keeps Base64 from adding a line break, which would break the header
                    // value.
                    String creds = enc_viva_merchant + ":" + enc_viva_apikey;
                    String auth = "Basic "
                            + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json; charset=utf-8");
                    headers.put("Authorization", auth);
                    return headers;
                }

            };

            // requestQueue is not defined in this class and is called on the inherited object. The
            // policy set below gives a 20-second timeout and backoff multiplier 1 for the single
            // attempt.
            RequestQueue MyRequestQueue = requestQueue(getContext());
            /* Add the request to the RequestQueue */
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f)); // a retried payment step could charge or credit twice
            MyRequestQueue.add(jsonRequest);
        }
    }

    /**
     * Second step: posts the card number, CVC, holder name and expiry date to viva_url +
     * "/api/cards", with viva_publickey as the key query parameter, and saves the returned Token
     * for doPayment. It reads no card data from preferences; everything comes from the arguments
     * passed by startPayment.
     */
    public void setPaymentData(final String CreditCard, final String payment_date, final String CVC, final String payment_holdername) {
        if (isNetworkAvailable()) {

            final ProgressDialog progress = ProgressDialog.show(getContext(),
                    getResources().getString(R.string.code_connecting),
                    getResources().getString(R.string.code_please_wait));         /* Send POST to server */

            String enc_viva_url = SecurePreferences.getStringValue(getContext(), "viva_url", "");
            String enc_viva_publickey = SecurePreferences.getStringValue(getContext(), "viva_publickey", "");
            String url = enc_viva_url + "/api/cards?key=" + enc_viva_publickey;
            final JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("Number", CreditCard.toString());
                jsonBody.put("CVC", CVC.toString());
                // payment_date arrives as year-month from onActivityResult, so the gateway
                // receives the first day of the expiry month.
                jsonBody.put("ExpirationDate", payment_date.toString() + "-01");
                jsonBody.put("CardHolderName", payment_holdername.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url,
                    jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    // Dismissing here covers the catch path as well; the second dismiss inside the
                    // catch finds the dialog already closed.
                    progress.dismiss();

                    try {
                        // getString throws when Token is missing, so that case goes to the catch.
                        // Any value that is present is saved and the chain continues.
                        if (response.getString("Token").toString() != null) {
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor edit = SP.edit();
                            edit.putString("PaymentToken", response.getString("Token").toString());
                            edit.apply();

                            // doPayment takes no arguments and reads PaymentOrderCode and
                            // PaymentToken from preferences; apply() updates the in-memory
                            // preferences at once, so the token saved just above is visible to it.
                            doPayment();
                        }

                    } catch (JSONException e) {

                        progress.dismiss();

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        final AlertDialog dialog = alertDialog.create();
                        dialog.setTitle(getResources().getString(R.string.code_payment_failure));
                        dialog.setMessage(getResources().getString(R.string.code_please_try_again));
                        dialog.setIcon(R.drawable.user_not_found);
                        dialog.show();
                        new android.os.Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                        if (!isAdded()) {
                                            return;
                                        }
                                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                        String UserPaymentVerified = SP.getString("UserPaymentVerified", "");
                                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                        transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        SelectPriceActivity fragment01 = new SelectPriceActivity();
                                        transaction01.replace(R.id.content_fragment, fragment01);
                                        transaction01.commit();
                                    }
                                }, 3000);

                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    progress.dismiss();

                    // The failure text asks for another try, and after three seconds the screen
                    // returns to SelectPriceActivity; the order created by startPayment stays
                    // saved under PaymentOrderCode.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    final AlertDialog dialog = alertDialog.create();
                    dialog.setTitle(getResources().getString(R.string.code_payment_failure));
                    dialog.setMessage(getResources().getString(R.string.code_please_try_again));
                    dialog.setIcon(R.drawable.user_not_found);
                    dialog.show();

                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    dialog.dismiss();
                                    if (!isAdded()) {
                                        return;
                                    }
                                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    String UserPaymentVerified = SP.getString("UserPaymentVerified", "");
                                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    SelectPriceActivity fragment01 = new SelectPriceActivity();
                                    transaction01.replace(R.id.content_fragment, fragment01);
                                    transaction01.commit();
                                }
                            }, 3000);

                    error.printStackTrace();
                }
            }) {
                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();

                    String enc_viva_merchant = SecurePreferences.getStringValue(getContext(), "viva_merchant", "");
                    String enc_viva_apikey = SecurePreferences.getStringValue(getContext(), "viva_apikey", "");

                    String creds = enc_viva_merchant + ":" + enc_viva_apikey;
                    String auth = "Basic "
                            + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json; charset=utf-8");
                    headers.put("Authorization", auth);
                    return headers;
                }

            };

            RequestQueue MyRequestQueue = requestQueue(getContext());
            /* Add the request to the RequestQueue */
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f)); // a retried payment step could charge or credit twice
            MyRequestQueue.add(jsonRequest);
        }
    }

    /**
     * Third step: charges the saved order with the saved token, naming the driver from the UserID,
     * UserFirstname, UserLastname, UserEmail and UserMobile preferences. StatusId "F" together
     * with Success "true" counts as success; it saves TransactionId and the whole response text,
     * then calls updatePaymentsDB.
     */
    public void doPayment() {
        if (isNetworkAvailable()) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            String PaymentOrderCode = SP.getString("PaymentOrderCode", "");
            String PaymentToken = SP.getString("PaymentToken", "");

            String driverID = SP.getString("UserID", "");
            String Firstname = SP.getString("UserFirstname", "");
            String Lastname = SP.getString("UserLastname", "");
            String Email = SP.getString("UserEmail", "");
            String Mobile = SP.getString("UserMobile", "");

            final ProgressDialog progress = ProgressDialog.show(getContext(),
                    getResources().getString(R.string.code_sending_data),
                    getResources().getString(R.string.code_please_wait));         /* Send POST to server */

            String enc_viva_url = SecurePreferences.getStringValue(getContext(), "viva_url", "");
            String url = enc_viva_url + "/api/Transactions";
            final JSONObject jsonBody = new JSONObject();
            try {
                String enc_viva_source = SecurePreferences.getStringValue(getContext(), "viva_source", "");
                // OrderCode and the token both come from preferences written by the two earlier
                // steps; if either step has not saved its value, the default empty string is sent.
                jsonBody.put("OrderCode", PaymentOrderCode.toString());
                jsonBody.put("SourceCode", enc_viva_source);
                JSONObject CreditCard = new JSONObject();
                CreditCard.put("Token", PaymentToken.toString());
                jsonBody.put("CreditCard", CreditCard);
                // The driver ID goes in front of the name: UserID "42" with names "First" and
                // "Last" gives "(#42) First Last".
                jsonBody.put("Fullname", "(#" + driverID + ") " + Firstname + " " + Lastname);
                jsonBody.put("Email", Email);
                jsonBody.put("Phone", Mobile);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url,
                    jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    progress.dismiss();
                    try {
                        // Both conditions must hold. A readable response that fails either one
                        // shows the check-data dialog, while a missing StatusId, Success or
                        // TransactionId throws into the catch, which shows the same text.
                        if (response.getString("StatusId").toString().equals("F") && response.getString("Success").toString().equals("true")) {
                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor edit = SP.edit();
                            edit.putString("PaymentTransactionId", response.getString("TransactionId").toString());
                            // PaymentTable keeps the raw gateway response as text so
                            // updatePaymentsDB can forward it to the app's own API.
                            edit.putString("PaymentTable", response.toString());
                            edit.apply();

                            updatePaymentsDB();

                        } else {

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            final AlertDialog dialog = alertDialog.create();
                            dialog.setTitle(getResources().getString(R.string.code_payment_failure));
                            dialog.setMessage(getResources().getString(R.string.code_check_data));
                            dialog.setIcon(R.drawable.user_not_found);
                            dialog.show();

                            new android.os.Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            dialog.dismiss();
                                            if (!isAdded()) {
                                                return;
                                            }
                                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                            String UserPaymentVerified = SP.getString("UserPaymentVerified", "");
                                            FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                            transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                            SelectPriceActivity fragment01 = new SelectPriceActivity();
                                            transaction01.replace(R.id.content_fragment, fragment01);
                                            transaction01.commit();
                                        }
                                    }, 3000);
                        }
                    } catch (JSONException e) {

                        progress.dismiss();

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        final AlertDialog dialog = alertDialog.create();
                        dialog.setTitle(getResources().getString(R.string.code_payment_failure));
                        dialog.setMessage(getResources().getString(R.string.code_check_data));
                        dialog.setIcon(R.drawable.user_not_found);
                        dialog.show();

                        new android.os.Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                        if (!isAdded()) {
                                            return;
                                        }
                                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                        String UserPaymentVerified = SP.getString("UserPaymentVerified", "");
                                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                        transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        SelectPriceActivity fragment01 = new SelectPriceActivity();
                                        transaction01.replace(R.id.content_fragment, fragment01);
                                        transaction01.commit();
                                    }
                                }, 3000);

                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    progress.dismiss();

                    // Unlike the other failure dialogs here, this one has a blank message; it
                    // still leaves for SelectPriceActivity after three seconds.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    final AlertDialog dialog = alertDialog.create();
                    dialog.setTitle(getResources().getString(R.string.code_payment_failure));
                    dialog.setMessage(" ");
                    dialog.setIcon(R.drawable.user_not_found);
                    dialog.show();

                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    dialog.dismiss();
                                    if (!isAdded()) {
                                        return;
                                    }
                                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    String UserPaymentVerified = SP.getString("UserPaymentVerified", "");
                                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    SelectPriceActivity fragment01 = new SelectPriceActivity();
                                    transaction01.replace(R.id.content_fragment, fragment01);
                                    transaction01.commit();
                                }
                            }, 3000);

                    error.printStackTrace();
                }
            }) {
                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();

                    String enc_viva_merchant = SecurePreferences.getStringValue(getContext(), "viva_merchant", "");
                    String enc_viva_apikey = SecurePreferences.getStringValue(getContext(), "viva_apikey", "");

                    String creds = enc_viva_merchant + ":" + enc_viva_apikey;
                    String auth = "Basic "
                            + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json; charset=utf-8");
                    headers.put("Authorization", auth);
                    return headers;
                }

            };

            RequestQueue MyRequestQueue = requestQueue(getContext());
            /* Add the request to the RequestQueue */
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f)); // a retried payment step could charge or credit twice
            MyRequestQueue.add(jsonRequest);
        }
    }

    /**
     * Fourth step: records the charge on the app's own API at api_url + "/api/payment/add",
     * authenticated with api_username and api_password instead of the gateway credentials. It
     * forwards the stored order code, transaction id and raw response, fixed completed and success
     * flags of "1" and the api_project value; a first payment id other than "0" moves on to
     * updateUserDB.
     */
    public void updatePaymentsDB() {
        if (isNetworkAvailable()) {

            final ProgressDialog progress = ProgressDialog.show(getContext(),
                    getResources().getString(R.string.code_updating_payment),
                    getResources().getString(R.string.code_please_wait));         /* Send POST to server */

            String enc_api_project = SecurePreferences.getStringValue(getContext(), "api_project", "");

            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            String driver_id = SP.getString("UserID", "");
            // These three values were saved by startPayment and doPayment; they stay in
            // preferences until updateUserDB removes them after full success.
            String response = SP.getString("PaymentTable", "");
            String order_id = SP.getString("PaymentOrderCode", "");
            String transaction_id = SP.getString("PaymentTransactionId", "");

            String project_id = enc_api_project.toString();

            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = enc_url + "/api/payment/add";
            final JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("driver_id", driver_id.toString());
                jsonBody.put("amount", amount.toString());
                jsonBody.put("response", response.toString());
                jsonBody.put("order_id", order_id.toString());
                jsonBody.put("transaction_id", transaction_id.toString());
                jsonBody.put("completed", "1");
                jsonBody.put("success", "1");
                jsonBody.put("project_id", project_id.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url,
                    jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    progress.dismiss();
                    try {
                        // Only the first element of payments is checked. An empty or missing array
                        // throws into the catch, which shows the same contact-admin message as the
                        // else branch.
                        if (!response.getJSONArray("payments").getJSONObject(0).getString("id").toString().equals("0")) {
                            updateUserDB();
                        } else {
                            // The card was charged but the payment was not recorded.
                            showFailureThenPackages(R.string.code_updating_payment_failure, R.string.code_contact_admin_for_payment, 4000);
                        }
                    } catch (JSONException e) {

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        final AlertDialog dialog = alertDialog.create();
                        dialog.setTitle(getResources().getString(R.string.code_updating_payment_failure));
                        dialog.setMessage(getResources().getString(R.string.code_contact_admin_for_payment));
                        dialog.setIcon(R.drawable.user_not_found);
                        dialog.show();

                        new android.os.Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                        if (!isAdded()) {
                                            return;
                                        }
                                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                        String UserPaymentVerified = SP.getString("UserPaymentVerified", "");
                                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                        transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        SelectPriceActivity fragment01 = new SelectPriceActivity();
                                        transaction01.replace(R.id.content_fragment, fragment01);
                                        transaction01.commit();
                                    }
                                }, 4000);

                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    progress.dismiss();

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    final AlertDialog dialog = alertDialog.create();
                    dialog.setTitle(getResources().getString(R.string.code_updating_payment_failure));
                    dialog.setMessage(getResources().getString(R.string.code_contact_admin_for_payment));
                    dialog.setIcon(R.drawable.user_not_found);
                    dialog.show();

                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    dialog.dismiss();
                                    if (!isAdded()) {
                                        return;
                                    }
                                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    String UserPaymentVerified = SP.getString("UserPaymentVerified", "");
                                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    SelectPriceActivity fragment01 = new SelectPriceActivity();
                                    transaction01.replace(R.id.content_fragment, fragment01);
                                    transaction01.commit();
                                }
                            }, 4000);

                    error.printStackTrace();
                }
            }) {
                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();

                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");

                    String creds = enc_username + ":" + enc_password;
                    String auth = "Basic "
                            + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                    // This API receives plain application/json, without the charset suffix that
                    // the gateway requests send.
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }

            };

            RequestQueue MyRequestQueue = requestQueue(getContext());
            /* Add the request to the RequestQueue */
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f)); // a retried payment step could charge or credit twice
            MyRequestQueue.add(jsonRequest);
        }
    }

    /**
     * Shows a payment failure, then after delayMs closes it and goes back to the packages, unless
     * the screen has left meanwhile.
     */
    private void showFailureThenPackages(int titleId, int messageId, int delayMs) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        final AlertDialog dialog = alertDialog.create();
        dialog.setTitle(getResources().getString(titleId));
        dialog.setMessage(getResources().getString(messageId));
        dialog.setIcon(R.drawable.user_not_found);
        dialog.show();

        // This helper dismisses no progress dialog; every caller has already dismissed its own at
        // the top of its listener.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        if (!isAdded()) {
                            return;
                        }
                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                        transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        SelectPriceActivity fragment01 = new SelectPriceActivity();
                        transaction01.replace(R.id.content_fragment, fragment01);
                        transaction01.commit();
                    }
                }, delayMs);
    }

    /**
     * Last step: posts the amount and the package hours, vip and duration to api_url +
     * "/api/driver/payment/" + UserID. If the first returned driver's id is not "0", it marks the
     * user verified, copies balance and minutes_balance into preferences, removes the four Payment
     * hand-off keys and, after a four-second success dialog, opens PaymentsActivity.
     */
    public void updateUserDB() {
        if (isNetworkAvailable()) {

            final ProgressDialog progress = ProgressDialog.show(getContext(),
                    getResources().getString(R.string.code_updating_user_data),
                    getResources().getString(R.string.code_please_wait));         /* Send POST to server */

            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            String driver_id = SP.getString("UserID", "");
            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            // The driver id goes in the path rather than the body, so the server finds the driver
            // from the URL alone.
            String url = enc_url + "/api/driver/payment/" + driver_id.toString();
            final JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("amount", amount.toString());
                jsonBody.put("hours", PaymentHours.toString());
                jsonBody.put("vip", PaymentVIP.toString());
                jsonBody.put("duration", PaymentDuration.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url,
                    jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    progress.dismiss();
                    try {
                        // Only drivers[0] is read, both for this check and for the balances below;
                        // an empty or missing array throws into the catch.
                        if (!response.getJSONArray("drivers").getJSONObject(0).getString("id").toString().equals("0")) {

                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor edit = SP.edit();
                            edit.putString("UserPaymentVerified", "1");
                            // balance is stored as a float and minutes_balance as an int, each
                            // parsed from its string form: "12.5" and "90" become 12.5f and 90.
                            edit.putFloat("UserBalance", Float.parseFloat(response.getJSONArray("drivers").getJSONObject(0).getString("balance").toString()));
                            edit.putInt("UserMinutesBalance", Integer.parseInt(response.getJSONArray("drivers").getJSONObject(0).getString("minutes_balance").toString()));
                            // The chain's hand-off keys are cleared only here, on full success;
                            // every failure path leaves them in preferences.
                            edit.remove("PaymentOrderCode");
                            edit.remove("PaymentToken");
                            edit.remove("PaymentTransactionId");
                            edit.remove("PaymentTable");
                            // commit() writes synchronously before the success dialog appears,
                            // whereas the earlier steps use apply().
                            edit.commit();

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            final AlertDialog dialog = alertDialog.create();
                            dialog.setTitle(getResources().getString(R.string.code_payment_success));
                            dialog.setMessage(getResources().getString(R.string.code_payment_success_amount_added));
                            dialog.setIcon(R.drawable.complete);
                            dialog.show();

                            // Success is the only path that ends on PaymentsActivity; every
                            // failure in the chain ends on SelectPriceActivity instead.
                            new android.os.Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            dialog.dismiss();
                                            if (!isAdded()) {
                                                return;
                                            }
                                            FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                            transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                            PaymentsActivity fragment01 = new PaymentsActivity();
                                            transaction01.replace(R.id.content_fragment, fragment01);
                                            transaction01.commit();
                                        }
                                    }, 4000);
                        } else {
                            // The payment was recorded but the driver's balance was not credited.
                            showFailureThenPackages(R.string.code_updating_payment_failure, R.string.code_contact_admin_for_payment, 4000);
                        }

                    } catch (JSONException e) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        final AlertDialog dialog = alertDialog.create();
                        dialog.setTitle(getResources().getString(R.string.code_updating_payment_failure));
                        dialog.setMessage(getResources().getString(R.string.code_contact_admin_for_payment));
                        dialog.setIcon(R.drawable.user_not_found);
                        dialog.show();
                        new android.os.Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                        if (!isAdded()) {
                                            return;
                                        }
                                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                        String UserPaymentVerified = SP.getString("UserPaymentVerified", "");
                                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                        transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        SelectPriceActivity fragment01 = new SelectPriceActivity();
                                        transaction01.replace(R.id.content_fragment, fragment01);
                                        transaction01.commit();
                                    }
                                }, 4000);

                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    final AlertDialog dialog = alertDialog.create();
                    dialog.setTitle(getResources().getString(R.string.code_updating_payment_failure));
                    dialog.setMessage(getResources().getString(R.string.code_contact_admin_for_payment));
                    dialog.setIcon(R.drawable.user_not_found);
                    dialog.show();

                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    dialog.dismiss();
                                    if (!isAdded()) {
                                        return;
                                    }
                                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    String UserPaymentVerified = SP.getString("UserPaymentVerified", "");
                                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    SelectPriceActivity fragment01 = new SelectPriceActivity();
                                    transaction01.replace(R.id.content_fragment, fragment01);
                                    transaction01.commit();
                                }
                            }, 4000);

                    error.printStackTrace();
                }
            }) {
                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();

                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");

                    String creds = enc_username + ":" + enc_password;
                    String auth = "Basic "
                            + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }

            };

            RequestQueue MyRequestQueue = requestQueue(getContext());
            /* Add the request to the RequestQueue */
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f)); // a retried payment step could charge or credit twice
            MyRequestQueue.add(jsonRequest);
        }
    }

    /*----------------------------------------------Date Selector-------------------------------*/

    private int mYear;
    /**
     * Together with mYear above, these hold today's year, zero-based month and day; they are
     * captured each time the expiry picker opens and compared by its listener.
     */
    private int mMonth;
    private int mDay;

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
        // getActiveNetworkInfo returns null when there is no default network, so both that case
        // and a network that is not connected count as offline.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

}
