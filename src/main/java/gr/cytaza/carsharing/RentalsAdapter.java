/*
 * Turns the list of Rentals given by RentalsActivity into list rows, inflating a new row on every
 * getView call. A finished rental, whose end station is not "-", shows an animated check, its
 * destination and end date, a formatted duration and cost, and hides the complete button. A
 * pending rental hides those fields, and its complete button opens CompleteRentalActivity with the
 * rental ID as an argument. Start station and start date are filled for both kinds.
 */
package gr.cytaza.carsharing;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifTextView;

public class RentalsAdapter extends BaseAdapter {

    private List<Rentals> rentals = new ArrayList<>();
    private RentalsActivity activity;

    public RentalsAdapter(List<Rentals> rentals, RentalsActivity _activity) {
        // The caller's list itself is kept, not a copy, so later changes to it show up in getCount
        // and the rows.
        this.rentals = rentals;
        this.activity = _activity;
    }

    @Override
    public int getCount() {
        return rentals.size();
    }

    @Override
    public Object getItem(int position) {
        return rentals.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A row's position doubles as its ID, so IDs stay unique only within the current list.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View result = LayoutInflater.from(parent.getContext()).inflate(R.layout.rentals_adapter_item, parent, false);
        final Rentals item = rentals.get(position);

        if(!item.getEndStation().equals("-")) {

            GifDrawable gifFromResource = null;
            // If the GIF cannot be read, the exception is only logged and a null background is set
            // on the icon.
            try {gifFromResource = new GifDrawable( result.getContext().getResources(), R.drawable.check );}
            catch (IOException e) {e.printStackTrace();}
            ((GifTextView)result.findViewById(R.id.complete_icon)).setBackground( gifFromResource );

            ((TextView) result.findViewById(R.id.to_station)).setText(result.getResources().getString(R.string.code_to) + item.getEndStation());
            ((TextView) result.findViewById(R.id.to_date)).setText(result.getResources().getString(R.string.code_date) + item.getEndDate());

            // Duration is a whole number of minutes sent as text; parseInt throws on anything
            // else.
            Integer duration = Integer.parseInt(item.getDuration());
            String durationtext;
            // Examples: 1 gives "1" plus the singular minute text, 45 the plural; 60 gives the
            // one-hour text; 61 gives one hour and "1" minute; 135 gives "2" hours and "15"
            // minutes, since the hour count is integer division.
            if(duration < 60) {
                if(duration == 1)
                    durationtext = duration.toString() + result.getResources().getString(R.string.code_minute);
                else
                    durationtext = duration.toString() + result.getResources().getString(R.string.code_minutes);
            }
            else if (duration < 120) {
               if(duration % 60 == 0)
                   durationtext = result.getResources().getString(R.string.code_1_hour);
               else if(duration % 60 == 1)
                   durationtext = result.getResources().getString(R.string.code_1_hour_and) + duration % 60 + result.getResources().getString(R.string.code_minute);
               else
                   durationtext = result.getResources().getString(R.string.code_1_hour_and) + duration % 60 + result.getResources().getString(R.string.code_minutes);
            }
            else {
                if(duration % 60 == 0)
                    durationtext = (int) Math.floor(duration/60) + result.getResources().getString(R.string.code_hours);
                else if(duration % 60 == 1)
                    durationtext = (int) Math.floor(duration/60) + result.getResources().getString(R.string.code_hours_and) + duration % 60 + result.getResources().getString(R.string.code_minute);
                else
                    durationtext = (int) Math.floor(duration/60) + result.getResources().getString(R.string.code_hours_and) + duration % 60 + result.getResources().getString(R.string.code_minutes);
            }

            ((TextView) result.findViewById(R.id.duration)).setText(result.getResources().getString(R.string.code_duration) + durationtext);

            // Cost arrives in cents: "1250" becomes 12.5 and formats to "12.50". The format uses
            // the default locale, so the decimal separator may be a comma.
            Float theCost = Float.parseFloat(item.getCost())/100;
            String theCostString = String.format("%.2f", theCost);
            ((TextView) result.findViewById(R.id.cost)).setText(result.getResources().getString(R.string.code_cost) + theCostString + "\u20ac");

            Button completerentalButton = (Button) result.findViewById(R.id.btn_complete_rent);
            completerentalButton.setVisibility(View.GONE);
        }
        else {
            ((TextView) result.findViewById(R.id.to_station)).setVisibility(View.GONE);
            ((TextView) result.findViewById(R.id.to_date)).setVisibility(View.GONE);
            ((TextView) result.findViewById(R.id.duration)).setVisibility(View.GONE);
            ((TextView) result.findViewById(R.id.cost)).setVisibility(View.GONE);

            Button completerentalButton = (Button) result.findViewById(R.id.btn_complete_rent);
            completerentalButton.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View view) {

                // Navigation goes through the owning fragment's manager, so the row needs no
                // reference to the activity.
                FragmentTransaction transaction01 = activity.getFragmentManager().beginTransaction();
                transaction01.setCustomAnimations(R.anim.enter,
                        R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                CompleteRentalActivity fragment01 = new CompleteRentalActivity();
                Bundle bundle = new Bundle();
                // The rental is identified to the next screen only by its ID string, under the key
                // "rentalID".
                bundle.putString("rentalID", item.getRentalID());
                fragment01.setArguments(bundle);
                transaction01.replace(R.id.content_fragment, fragment01);
                transaction01.commit();
            }
          });
        }

        ((TextView) result.findViewById(R.id.from_station)).setText(result.getResources().getString(R.string.code_from) + item.getStartStation());
        ((TextView) result.findViewById(R.id.from_date)).setText(result.getResources().getString(R.string.code_date) + item.getStartDate());

        return result;
    }
}
