package gr.cytaza.carsharing;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the terms (the HTML string R.string.terms, as in the sign-up dialog) in a scrolling text.
 */
public class TermsActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_terms, container, false);

        TextView terms = (TextView) view.findViewById(R.id.terms_text);
        terms.setText(Html.fromHtml(getResources().getString(R.string.terms)));

        return view;
    }
}
