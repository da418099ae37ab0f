/*
 * Lets the user pick a rental package by number of hours on a seek bar and passes the chosen
 * package on to the payment screen. onCreateView starts getPackages, whose reply stores the hours
 * table and the min and max bounds, then calls setSeeker to configure the bar. Each move of the
 * bar looks up the entry keyed by the hour count, updates the labels and sets amount, vip and
 * duration. The buy button writes those values to the default SharedPreferences under the Payment
 * keys and swaps the content fragment for PaymentActivity.
 */
package gr.cytaza.carsharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.xw.repo.BubbleSeekBar;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectPriceActivity extends MyFragment {

    /**
     * Package table keyed by hour count as text, e.g. "4" maps to an object with price,
     * price_text, label, price_per_hour_text, vip and duration.
     */
    JSONObject hours_json;
    /**
     * Seek bar bounds from the reply; both must be set before setSeeker runs, since the config
     * builder unboxes them.
     */
    Integer min;
    Integer max;
    /**
     * Last selected hour count, kept as text because it doubles as the key into hours_json.
     */
    String hours;
    /**
     * Price of the selected package; stays null until the bar reports a position, which is what
     * the buy button checks.
     */
    String amount;
    TextView package_cost;
    TextView package_cost_per_hour;
    TextView package_hours;
    TextView package_label;
    /**
     * Raw text of the reply's hours object, parsed again into hours_json.
     */
    String packagesHours;
    /**
     * Taken from the selected entry and passed to the payment screen, like duration below.
     */
    String vip;
    String duration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_selectprice, container,
                false);

        // The text views below are looked up after the request starts; the reply reaches its
        // listener later on the main thread, so they are set by the time setSeeker uses them.
        getPackages(view);

        package_hours=(TextView)view.findViewById(R.id.package_hours);
        package_cost=(TextView)view.findViewById(R.id.package_cost);
        package_label=(TextView)view.findViewById(R.id.package_label);
        package_cost_per_hour=(TextView)view.findViewById(R.id.package_cost_per_hour);


        Button buyHours= (Button)view.findViewById(R.id.btn_buy_hours);
        buyHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No package was loaded (a failed, empty or unreadable reply), so there is nothing
                // to pay for.
                if (amount == null) {
                    return;
                }

                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor edit = SP.edit();

                // String.valueOf turns a null hours, vip or duration into the text "null" instead
                // of throwing.
                edit.putString("PaymentAmount",String.valueOf(amount));
                edit.putString("PaymentHours",String.valueOf(hours));
                edit.putString("PaymentVIP", String.valueOf(vip));
                edit.putString("PaymentDuration",String.valueOf(duration));

                // apply updates the in-memory preferences at once and writes to disk later, so the
                // next screen can read these keys straight away.
                edit.apply();


                FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                PaymentActivity fragment01 = new PaymentActivity();
                transaction01.replace(R.id.content_fragment, fragment01);
                transaction01.commit();
            }
        });
        return view;
    }

    /**
     * Configures the bar over min to max in 3 sections and fills the package labels whenever it
     * moves. For example, min 1 and max 10 put section marks at 1, 4, 7 and 10.
     */
    public void setSeeker(View view){

        BubbleSeekBar bubbleseekbar =(BubbleSeekBar)view.findViewById(R.id.bubbleseekbar);

        bubbleseekbar.getConfigBuilder()
                .min(min)
                .max(max)
                .sectionCount(3)
                .trackColor(ContextCompat.getColor(getContext(), R.color.light_red))
                .secondTrackColor(ContextCompat.getColor(getContext(), R.color.red))
                .thumbColor(ContextCompat.getColor(getContext(), R.color.main_red))
                .showSectionText()
                .sectionTextColor(ContextCompat.getColor(getContext(), R.color.gray))
                .sectionTextSize(20)
                .showThumbText()
                .thumbTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray))
                .thumbTextSize(18)
                .bubbleColor(ContextCompat.getColor(getContext(), R.color.main_red))
                .bubbleTextSize(24)
                .showSectionMark()
                .touchToSeek()
                .trackSize(3)
                .sectionTextPosition(2)
                .build();


        bubbleseekbar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {

            @Override
            public void onProgressChanged(final BubbleSeekBar bubbleSeekBar, final int progress, final float progressFloat, final boolean fromUser) {
                Log.wtf("Progress", (String.valueOf(progress)));

                // The progress value as text selects the entry in hours_json, so a position with
                // no matching key fails every lookup below.
                hours=String.valueOf(progress);
                // Only exactly 1 takes the singular hour label; every other count, 0 included,
                // takes the plural.
                if(progress==1){
                    package_hours.setText(String.valueOf(progress) + " " + getResources().getString(R.string.text_hour));
                }else{
                    package_hours.setText(String.valueOf(progress) + " " + getResources().getString(R.string.text_hours));
                }


                // Each field is read in its own try, so a missing key skips only that line. When
                // the entry itself is missing, amount, vip and duration keep their earlier values.
                try {
                    package_cost.setText(getResources().getString(R.string.activity_total_cost) + " "+hours_json.getJSONObject(String.valueOf(progress)).getString("price_text"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    package_label.setText(getResources().getString(R.string.activity_package_label) + " "+hours_json.getJSONObject(String.valueOf(progress)).getString("label"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    package_cost_per_hour.setText(getResources().getString(R.string.activity_cost_per_hour) + " "+hours_json.getJSONObject(String.valueOf(progress)).getString("price_per_hour_text"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Setting amount is what lets the buy button proceed.
                    amount=hours_json.getJSONObject(String.valueOf(progress)).getString("price");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    vip=hours_json.getJSONObject(String.valueOf(progress)).getString("vip");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    duration=hours_json.getJSONObject(String.valueOf(progress)).getString("duration");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        // Starts at 4 hours, a fixed value that does not depend on the min and max from the reply.
        bubbleseekbar.setProgress(4);


    }


    /**
     * Fetches the package table and builds the seek bar once it arrives. If count is "0", the bar
     * is left unconfigured; an unreadable reply leaves it unconfigured too and tells the user.
     */
    public void getPackages(final View view ) {

        PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "");

        // Dismissed in both the success and the error listener.
        final ProgressDialog progress=ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading),getResources().getString(R.string.code_please_wait));


        String enc_url = SecurePreferences.getStringValue(getContext(),"api_url", "");
        String url = enc_url+"/api/packages/get_packages_info";

        // GET request with no body.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                // Stops once the fragment is detached, since the resources and context used below
                // are no longer available.
                if (!isAdded()) {
                    return;
                }

                try {
                    // org.json returns numbers as text from getString, so a count given as 0 or
                    // "0" both skip the setup.
                    if (!response.getString("count").equals("0")) {

                        packagesHours = response.getJSONObject("hours").toString();
                        hours_json = new JSONObject(packagesHours);
                        min = response.getInt("min");
                        max = response.getInt("max");
                        Log.wtf("min", String.valueOf(min));
                        Log.wtf("max", String.valueOf(max));
                        Log.wtf("Packages", packagesHours);
                        setSeeker(view);


                    }
                } catch (JSONException e) {
                    // Reached when count, hours, min or max is missing or has the wrong type; the
                    // seek bar then stays unconfigured.
                    AlertDialog dialog = new AlertDialog.Builder(getActivity()).setPositiveButton(getResources().getString(R.string.code_ok), null).create();
                    dialog.setMessage(getResources().getString(R.string.code_please_try_again));
                    dialog.show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP error only closes the dialog; no message is shown and the bar
                // is never configured.
                progress.dismiss();
                error.printStackTrace();
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Builds a Basic auth header from the stored api username and password joined by a
                // colon.
                HashMap<String, String> headers = new HashMap<String, String>();

                String enc_username = SecurePreferences.getStringValue(getContext(),"api_username", "");
                String enc_password = SecurePreferences.getStringValue(getContext(),"api_password", "");

                String credentials = enc_username + ":" + enc_password;
                // NO_WRAP keeps the encoded value on one line, as a header value requires.
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(),Base64.NO_WRAP);

                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);

                return headers;
            }
        };

        // Allows 20 seconds and 0 retries, so the request is sent once.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Each call adds a request to the app's one queue.
        requestQueue(getContext()).add(jsonRequest);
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
        // Overrides MyFragment's check with a reading of the active network.
        ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
