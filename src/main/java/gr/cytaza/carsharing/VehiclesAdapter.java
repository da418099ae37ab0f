/*
 * Shows each vehicle in the list as one row with its label. A tap on a row opens the next rental
 * step. The tap saves the vehicle's tag and ID to the default SharedPreferences. It then replaces
 * the host activity's content_fragment with a CompleteNewRentalActivity fragment, whose arguments
 * carry the tag and the label.
 */
package gr.cytaza.carsharing;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class VehiclesAdapter extends BaseAdapter {
    /**
     * The constructor replaces this empty list with the caller's list, which is kept by reference.
     * Changes the caller makes to that list show up here.
     */
    private List<Vehicles> vehicles = new ArrayList<>();
    private NewRentalActivity activity;

    public VehiclesAdapter(List<Vehicles> vehicles, NewRentalActivity activity) {
        this.vehicles = vehicles;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return vehicles.size();
    }

    @Override
    public Object getItem(int position) {
        return vehicles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the ID, so IDs are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // Inflating against the parent gives the row its layout params, and attachToRoot is false
        // because the list attaches the row itself.
        View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.vehicles_adapter_item, parent, false);
        final Vehicles item = vehicles.get(position);

        TextView title = (TextView) result.findViewById(R.id.vehicle_label);
        title.setText(item.getVehicleLabel());
        LinearLayout create_rental = (LinearLayout) result.findViewById(R.id.vehicle_frame);

        create_rental.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view){
                String VehicleTag = item.getVehicleTAG();
                String VehicleLabel = item.getVehicleLabel();
                String VehicleID = item.getVehicleID();
                // The ID reaches the next screen only through preferences, and the label only
                // through the bundle. apply() writes asynchronously.
                final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(result.getContext());
                SharedPreferences.Editor edit = SP.edit();
                edit.putString("VehicleTAG", VehicleTag);
                edit.putString("VehicleID", VehicleID);
                edit.apply();

                FragmentTransaction transaction01 = activity.getFragmentManager().beginTransaction();
                transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                CompleteNewRentalActivity fragment01 = new CompleteNewRentalActivity();
                Bundle bundle = new Bundle();
                bundle.putString("VehicleTag", VehicleTag);
                bundle.putString("VehicleLabel", VehicleLabel);
                fragment01.setArguments(bundle);
                // No addToBackStack call is made, so Back does not return to the vehicle list.
                transaction01.replace(R.id.content_fragment, fragment01);
                transaction01.commit();
            }
        });

        return result;
    }
}
