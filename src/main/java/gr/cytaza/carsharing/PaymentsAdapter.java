/*
 * Binds a list of Payments to payments_adapter_item rows, turning each amount from cents into a
 * two-decimal string.
 */
package gr.cytaza.carsharing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PaymentsAdapter extends BaseAdapter {

    /**
     * The empty list is replaced in the constructor by the caller's list, which is the same object
     * PaymentsActivity fills.
     */
    private List<Payments> payments = new ArrayList<>();
    private PaymentsActivity activity;

    public PaymentsAdapter(List<Payments> _payments, PaymentsActivity _activity) {
        this.payments = _payments;
        this.activity = _activity;
    }

    @Override
    public int getCount() {
        return payments.size();
    }

    @Override
    public Object getItem(int i) {
        return payments.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row's position doubles as its id.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View result;

        // A new row is inflated on every call; convertView is not reused.
        result = LayoutInflater.from(parent.getContext()).inflate(R.layout.payments_adapter_item, parent, false);

        Payments item = payments.get(position);

        // amounts are stored in cents
        Float floatamount = Float.parseFloat(item.getPaymentAmount());
        // For example, "1250" parses to 1250.0, divides to 12.5 and formats as "12.50".
        // String.format uses the default locale, so some locales show "12,50".
        Float floatamount100 = floatamount / 100;
        String stringamount = String.format("%.2f", floatamount100);

        ((TextView) result.findViewById(R.id.date)).setText(item.getPaymentDate());
        ((TextView) result.findViewById(R.id.order)).setText(item.getPaymentOrder());
        ((TextView) result.findViewById(R.id.amount)).setText(stringamount);
        ((TextView) result.findViewById(R.id.transaction)).setText(item.getPaymentTransaction());

        return result;
    }
}
