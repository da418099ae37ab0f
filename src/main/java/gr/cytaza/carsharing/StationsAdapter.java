/*
 * Supplies the rows of the station list from the Stations list given by StationsActivity. Each row
 * shows the station label and an available vehicles text chosen by the count. Tapping a row saves
 * that station's coordinates in the default SharedPreferences as StationLat and StationLng and
 * replaces the content fragment with MapActivity.
 */
package gr.cytaza.carsharing;

import android.content.SharedPreferences;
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

public class StationsAdapter extends BaseAdapter {

    /**
     * Replaced by the constructor with the fragment's own list, so rows the fragment adds later
     * show up on the next redraw.
     */
    private List<Stations> stations = new ArrayList<>();
    private StationsActivity activity;



    public StationsAdapter(List<Stations> stations, StationsActivity _activity) {
        this.stations=stations;
        this.activity=_activity;
    }



    @Override
    public int getCount() {
        return stations.size();

    }

    @Override
    public Object getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, since stations carry no numeric id here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        // Inflates a new row on every call and ignores convertView.
        result = LayoutInflater.from(parent.getContext()).inflate(R.layout.stations_adapter_item, parent, false);
        final Stations item = stations.get(position);




        // The count is compared as text: "1" takes the singular label, "0" shows the no-vehicles
        // message, and any other value, e.g. "3", is followed directly by the plural label with no
        // separator added.
        String avail=result.getResources().getString(R.string.code_available_vehicles);
        if(item.getStationAvailableVehicles().equals("1")){
            avail=result.getResources().getString(R.string.code_available_vehicle);
        }
        ((TextView)result.findViewById(R.id.stationlabel)).setText(item.getStationLabel());

        if(item.getStationAvailableVehicles().equals("0")){
            ((TextView)result.findViewById(R.id.availablevehicles)).setText(result.getResources().getString(R.string.code_no_available_vehicles));
        }else{
            ((TextView)result.findViewById(R.id.availablevehicles)).setText(item.getStationAvailableVehicles() + avail);
        }

        LinearLayout showstation =(LinearLayout)result.findViewById(R.id.thestation);
        showstation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reads the context through the fragment, so the click needs the fragment to be
                // attached.
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(activity.getContext());
                SharedPreferences.Editor edit = SP.edit();

                edit.putString("StationLat",item.getStationLat());
                edit.putString("StationLng",item.getStationLng());
                edit.apply();


                FragmentTransaction transaction01 = activity.getFragmentManager().beginTransaction();
                transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                MapActivity fragment01 = new MapActivity();
                transaction01.replace(R.id.content_fragment, fragment01);
                transaction01.commit();
            }
        });



        return result;
    }
}
