package gr.cytaza.carsharing;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

/**
 * Host activity: every screen is a fragment shown in R.id.content_fragment, picked from the drawer
 * (R.id.nav_view) or by the screens themselves. Fragments start activities for results on their
 * own (Fragment.startActivityForResult), so FragmentActivity hands those results back to them.
 */
public class MainActivity extends AppCompatActivity {

    DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Server and card gateway settings from res/values/settings.xml, stored under their
        // resource names, where the screens read them.
        int[] settings = {R.string.api_url, R.string.api_username, R.string.api_password, R.string.api_project,
                R.string.viva_url, R.string.viva_source, R.string.viva_merchant, R.string.viva_apikey, R.string.viva_publickey};
        for (int setting : settings) {
            SecurePreferences.setValue(this, getResources().getResourceEntryName(setting), getString(setting));
        }

        // The map's last fallback centre; MapActivity parses these strings as doubles.
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = SP.edit();
        edit.putString("ProjectLat", getString(R.string.ProjectLat));
        edit.putString("ProjectLng", getString(R.string.ProjectLng));
        edit.apply();

        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int id = item.getItemId();
                Fragment fragment01;
                if (id == R.id.nav_map) {
                    fragment01 = new MapActivity();
                } else if (id == R.id.nav_user) {
                    fragment01 = new UserActivity();
                } else if (id == R.id.nav_rentals) {
                    fragment01 = new RentalsActivity();
                } else if (id == R.id.nav_stations) {
                    fragment01 = new StationsActivity();
                } else if (id == R.id.nav_selectprice) {
                    fragment01 = new SelectPriceActivity();
                } else if (id == R.id.nav_payments) {
                    fragment01 = new PaymentsActivity();
                } else if (id == R.id.nav_reserve) {
                    fragment01 = new ReserveActivity();
                } else if (id == R.id.nav_edituser) {
                    fragment01 = new EditUserActivity();
                } else if (id == R.id.nav_licence) {
                    fragment01 = new LicenceActivity();
                } else {
                    fragment01 = new TermsActivity();
                }
                showScreen(fragment01);
                drawerLayout.closeDrawers();
                return true;
            }
        });

        // First screen; after a re-creation the fragment manager restores the last one itself.
        if (savedInstanceState == null) {
            if (SP.getString("UserID", "0").equals("0")) {
                showScreen(new LoginActivity());
            } else {
                showScreen(new MapActivity());
            }
        }
    }

    void showScreen(Fragment fragment01) {
        FragmentTransaction transaction01 = getSupportFragmentManager().beginTransaction();
        transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction01.replace(R.id.content_fragment, fragment01);
        transaction01.commit();
    }
}
