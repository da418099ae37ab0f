package gr.cytaza.carsharing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rents the vehicle whose QR code is scanned; the code holds the vehicle's tag (its lock's
 * Bluetooth address). After the scan it runs NewRentalActivity's chain (driver status, station by
 * position, vehicles there) with the vehicle request narrowed to the tag, and hands the vehicle on
 * to CompleteNewRentalActivity as a tapped row of the vehicle list does.
 */
public class QrScanActivity extends NewRentalActivity {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The new-rental layout holds the stationname view that getStation fills.
        View view = inflater.inflate(R.layout.activity_newrental, container, false);

        // A restored fragment gets the result of the scan it already started.
        if (savedInstanceState == null) {
            IntentIntegrator.forSupportFragment(this)
                    .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                    .setBeepEnabled(false)
                    .initiateScan();
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // null for requests other than the scan.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result == null) {
            return;
        }
        if (result.getContents() == null) {
            // Cancelled or nothing scanned.
            FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
            transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            MapActivity fragment01 = new MapActivity();
            transaction01.replace(R.id.content_fragment, fragment01);
            transaction01.commit();
        } else {
            vehicle_tag = result.getContents();
            getDriverStatus();
        }
    }

    /**
     * Takes the first vehicle of the stored VehiclesTable (the one with the scanned tag) and opens
     * CompleteNewRentalActivity for it, as VehiclesAdapter does for a tapped row.
     */
    @Override
    public void showVehicles() {
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        try {
            JSONObject vehicle = new JSONObject(SP.getString("VehiclesTable", "0")).getJSONArray("vehicles").getJSONObject(0);
            String VehicleTag = vehicle.getString("tag");
            String VehicleLabel = vehicle.getString("label");

            SharedPreferences.Editor edit = SP.edit();
            edit.putString("VehicleTAG", VehicleTag);
            edit.putString("VehicleID", vehicle.getString("id"));
            edit.apply();

            FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
            transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            CompleteNewRentalActivity fragment01 = new CompleteNewRentalActivity();
            Bundle bundle = new Bundle();
            bundle.putString("VehicleTag", VehicleTag);
            bundle.putString("VehicleLabel", VehicleLabel);
            fragment01.setArguments(bundle);
            transaction01.replace(R.id.content_fragment, fragment01);
            transaction01.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SP.edit().remove("VehiclesTable").commit();
    }
}
