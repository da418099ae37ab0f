// Stand-in for net.rimoto.intlphoneinput.IntlPhoneInput, which no registry here serves: one phone
// EditText without the country picker. A number typed without a leading + or 00 is taken as Greek
// (+30, a leading 0 dropped); getNumber gives E.164 ("+" and digits).
package net.rimoto.intlphoneinput;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

public class IntlPhoneInput extends LinearLayout {

    private static final String DEFAULT_COUNTRY_CODE = "30";

    private final EditText phoneEdit;

    public IntlPhoneInput(Context context) {
        this(context, null);
    }

    public IntlPhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        phoneEdit = new EditText(context);
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(phoneEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The typed number in E.164 form, or null when it holds anything but digits and separators. */
    public String getNumber() {
        String n = phoneEdit.getText().toString().replaceAll("[\\s\\-().]", "");
        if (n.startsWith("+")) {
            n = n.substring(1);
        } else if (n.startsWith("00")) {
            n = n.substring(2);
        } else {
            n = DEFAULT_COUNTRY_CODE + (n.startsWith("0") ? n.substring(1) : n);
        }
        return n.matches("\\d+") ? "+" + n : null;
    }

    /** Country code and subscriber number: 8 to 15 digits, not starting with 0. */
    public boolean isValid() {
        String number = getNumber();
        return number != null && number.matches("\\+[1-9]\\d{7,14}");
    }
}
