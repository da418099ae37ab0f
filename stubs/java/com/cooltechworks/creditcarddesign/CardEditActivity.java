// Stand-in for com.cooltechworks.creditcarddesign.CardEditActivity (CreditCardView), which no
// registry here serves: a plain card form built in code. OK returns RESULT_OK with the entered
// card_holder_name, card_number (spaces removed), card_expiry (MM/YY) and card_cvv; Back leaves
// the default RESULT_CANCELED.
package com.cooltechworks.creditcarddesign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CardEditActivity extends Activity {

    public EditText holderNameField;
    public EditText numberField;
    public EditText expiryField;
    public EditText cvvField;
    public Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launching intent's card extras are never read, so every field starts empty. The
        // library's activity instead fills the fields from the card_* extras it is started with.
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        holderNameField = field(form, "Card holder name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        numberField = field(form, "Card number", InputType.TYPE_CLASS_NUMBER);
        expiryField = field(form, "MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        cvvField = field(form, "CVV", InputType.TYPE_CLASS_NUMBER);
        okButton = new Button(this);
        okButton.setId(View.generateViewId());
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                data.putExtra("card_holder_name", holderNameField.getText().toString());
                data.putExtra("card_number", numberField.getText().toString().replaceAll("\\s", ""));
                data.putExtra("card_expiry", expiryField.getText().toString());
                data.putExtra("card_cvv", cvvField.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        form.addView(okButton);
        setContentView(form);
    }

    private EditText field(LinearLayout form, String hint, int inputType) {
        EditText edit = new EditText(this);
        edit.setId(View.generateViewId());
        edit.setHint(hint);
        edit.setInputType(inputType);
        form.addView(edit);
        return edit;
    }
}
