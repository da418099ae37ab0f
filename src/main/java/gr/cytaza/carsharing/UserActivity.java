/*
 * Shows the signed-in user's profile from the default SharedPreferences: name, email, mobile,
 * minutes balance formatted by calcTime, and an avatar loaded from the api url plus /images/ and
 * the stored UserAvatar name. onCreateView removes the RentalsTable and PaymentsTable entries,
 * calls getDriver with the view and the stored UserID (default "0"), then fills the views.
 * onResume calls getDriver again on each resume.
 */
package gr.cytaza.carsharing;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

public class UserActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_user, container,
                false);


        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = SP.edit();

        edit.remove("RentalsTable");
        edit.remove("PaymentsTable");

        // commit writes synchronously, so both tables are gone before getDriver runs.
        edit.commit();


        getDriver(view, SP.getString("UserID", "0"));

        setUserData(view);

        return view;
    }







    public void setUserData(View v){


        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        TextView fullname = (TextView) v.findViewById(R.id.user_fullname);
        // With no stored names this gives a single space.
        String theFullname = SP.getString("UserFirstname", "") + " " + SP.getString("UserLastname", "");
        fullname.setText(theFullname);

        TextView email = (TextView) v.findViewById(R.id.user_email);

        String theEmail = SP.getString("UserEmail", "");
        email.setText(theEmail);


        TextView mobile = (TextView) v.findViewById(R.id.user_mobile);
        String theMobile = SP.getString("UserMobile", "");
        mobile.setText(theMobile);


        TextView minutes_balance = (TextView) v.findViewById(R.id.user_minutes_balance);
        // Read as an int; getInt throws ClassCastException if the key holds another type.
        Integer theMinutesBalance = SP.getInt("UserMinutesBalance", 0);
        String minutesBalanceString=calcTime(theMinutesBalance);
        minutes_balance.setText(minutesBalanceString);




        ImageView edit_avatar = (ImageView) v.findViewById(R.id.edit_avatar);

        String LinkaUserAvatar = SP.getString("UserAvatar", "");

        String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        new DownloadImageTask(edit_avatar)
                .execute(enc_url+"/images/" + LinkaUserAvatar);

    }




    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // onResume runs after onCreateView, so the first display calls getDriver twice; getView
        // returns the view made in onCreateView.
        getDriver(getView(), SP.getString("UserID", "0"));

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


}
