/*
 * Robolectric tests of the account screens, driven through AppTestBase helpers such as startApp,
 * startLoggedIn, waitForScreen, waitForDialog and click, against a fake server whose drivers map
 * is keyed by id, with driver "1" seeded. Tests change server.drivers before the app starts and
 * then act through real views. Afterwards they check the screen shown, the server's stored driver
 * and the default preferences. Every read or write of server.drivers is made inside
 * synchronized(server), including the local helpers at the end.
 */
package gr.cytaza.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * The account jobs: log-in failures, sign-up, terms, the SMS
 * verification, editing and viewing the account, and the blocked driver's log-out.
 * The seeded driver's successful log-in is in AppStartTest.
 */
public class AccountTest extends AppTestBase {

    /**
     * Two failures in one run: a wrong password gives the wrong-info message, and a stopped server
     * gives the network message. Neither stores a UserID.
     */
    @Test
    public void logInWithWrongPasswordOrServerDownShowsFailure() {
        startApp();
        waitForScreen(LoginActivity.class);

        logIn("driver@example.com", "Wrong0pass");
        waitForDialog(R.string.code_login_failure, R.string.code_insert_correct_info);
        assertTrue(screen() instanceof LoginActivity);
        assertFalse(prefs().contains("UserID"));
        // The test waits for the first alert to close, so the next waitForDialog cannot be
        // satisfied by the alert already on screen.
        waitUntil("the alert to close", () -> dialogText().isEmpty());

        // Once the server is stopped, the same filled fields are sent again with a single tap.
        server.stop();
        click(R.id.btn_login);
        waitForDialog(R.string.code_login_failure, R.string.code_error_network);
        assertTrue(screen() instanceof LoginActivity);
        assertFalse(prefs().contains("UserID"));
    }

    /** A profile whose balance the app cannot read fails the log-in instead of stopping the app. */
    @Test
    public void decimalMinutesBalanceFailsLogIn() {
        synchronized (server) {
            // A fractional balance such as "90.5" must be answered with the ordinary login-failure
            // dialog and no stored UserID.
            server.drivers.get("1").put("minutes_balance", "90.5");
        }
        startApp();
        waitForScreen(LoginActivity.class);
        logIn("driver@example.com", "Passw0rd");
        waitForDialog(R.string.code_login_failure, R.string.code_insert_correct_info);
        assertTrue(screen() instanceof LoginActivity);
        assertFalse(prefs().contains("UserID"));
    }

    /** The user leaves before the server answers: the answer is dropped, the app goes on. */
    @Test
    public void answersAfterLeavingLogInOrSignUpAreDropped() {
        startApp();
        waitForScreen(LoginActivity.class);
        type(R.id.input_email, "driver@example.com");
        type(R.id.input_password, "Passw0rd");
        // performClick sends the request without waiting. The screen is replaced before the answer
        // arrives, and waitForAnswer then waits only for the progress dialog to go.
        assertTrue(view(R.id.btn_login).performClick());
        leaveFor(new RegisterActivity());
        waitForAnswer();
        assertTrue(screen() instanceof RegisterActivity);
        assertFalse(prefs().contains("UserID"));

        fillSignUp("nikos@example.com", "Secret1");
        assertTrue(view(R.id.btn_signup).performClick());
        leaveFor(new LoginActivity());
        waitForAnswer();
        assertTrue(screen() instanceof LoginActivity);
        // The sign-up reached the server, because the driver exists, but its answer arrived after
        // the screen was left, so no UserID was stored.
        assertNotNull(driverWithEmail("nikos@example.com"));
        assertFalse(prefs().contains("UserID"));
    }

    /** The vehicle screen binds the lock service; leaving it lets go of the service and broadcasts. */
    @Test
    public void leavingVehicleScreenReleasesLockService() {
        prefs().edit().putString("ViewedInfo", "1").commit();
        startLoggedIn();
        waitForScreen(MapActivity.class);
        CompleteNewRentalActivity vehicle = new CompleteNewRentalActivity();
        Bundle bundle = new Bundle();
        bundle.putString("VehicleTag", "AA:BB:CC:DD:EE:01");
        bundle.putString("VehicleLabel", "Car 1");
        vehicle.setArguments(bundle);
        activity.showScreen(vehicle);
        waitForScreen(CompleteNewRentalActivity.class);
        // The intent is used only to ask whether a bond-state receiver is registered; it is never
        // sent.
        Intent bond = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(shadowOf(app).hasReceiverForIntent(bond));

        drawer(R.id.nav_map);
        waitForScreen(MapActivity.class);
        // After a drawer move away from the vehicle screen, no service binding or receiver is
        // left.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertFalse(shadowOf(app).hasReceiverForIntent(bond));
    }

    @Test
    public void signUpLinkOpensRegisterAndLogInLinkGoesBack() {
        startApp();
        waitForScreen(LoginActivity.class);
        click(R.id.link_signup);
        waitForScreen(RegisterActivity.class);
        click(R.id.link_login);
        waitForScreen(LoginActivity.class);
    }

    @Test
    public void registerNeedsTermsAndPasswordRuleThenAsksForSmsCode() {
        startApp();
        waitForScreen(LoginActivity.class);
        click(R.id.link_signup);
        waitForScreen(RegisterActivity.class);
        type(R.id.input_first_name, "Nikos");
        type(R.id.input_last_name, "Georgiou");
        type(R.id.input_email, "nikos@example.com");
        // The mobile field is a container whose first child is the EditText for the local number.
        EditText phone = (EditText) ((ViewGroup) view(R.id.input_mobile)).getChildAt(0);
        phone.setText("6987654321");
        // The sign-up button stays disabled until the terms checkbox is ticked.
        assertFalse(view(R.id.btn_signup).isEnabled());
        click(R.id.checkBox);
        assertTrue(view(R.id.btn_signup).isEnabled());

        // No upper-case letter: refused on the phone, nothing reaches the server.
        type(R.id.input_password, "secret1");
        type(R.id.input_reEnterPassword, "secret1");
        click(R.id.btn_signup);
        waitForDialog(R.string.code_signup_failure, R.string.code_password_requirements);
        assertNull(driverWithEmail("nikos@example.com"));
        waitUntil("the alert to close", () -> dialogText().isEmpty());

        // A trailing space breaks the no-whitespace rule too.
        type(R.id.input_password, "Secret1 ");
        type(R.id.input_reEnterPassword, "Secret1 ");
        click(R.id.btn_signup);
        waitForDialog(R.string.code_signup_failure, R.string.code_password_requirements);
        assertNull(driverWithEmail("nikos@example.com"));
        waitUntil("the alert to close", () -> dialogText().isEmpty());

        type(R.id.input_password, "Secret1");
        type(R.id.input_reEnterPassword, "Secret1");
        click(R.id.btn_signup);
        waitForScreen(VerificationActivity.class);
        Map<String, String> driver = driverWithEmail("nikos@example.com");
        assertNotNull(driver);
        // The server stores the number with +30 in front: "6987654321" becomes "+306987654321".
        assertEquals("+306987654321", driver.get("mobile"));
        assertEquals("0", driver.get("mobile_verified"));
        // Sign-up leaves the mobile unverified, creates a four-digit SMS code and stores the new
        // driver's id as UserID.
        assertTrue(server.smsCode(driver.get("id")).matches("\\d{4}"));
        assertEquals(driver.get("id"), prefs().getString("UserID", ""));
        assertEquals("+306987654321", text(R.id.phone_number));
    }

    @Test
    public void termsFromRegisterLinkAndFromDrawer() {
        // Html.fromHtml turns the terms into plain text, the form in which both the dialog message
        // and TermsActivity's text are compared.
        String terms = Html.fromHtml(string(R.string.terms)).toString();
        assertFalse(terms.trim().isEmpty());
        startApp();
        waitForScreen(LoginActivity.class);
        click(R.id.link_signup);
        waitForScreen(RegisterActivity.class);

        click(R.id.termslink);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.code_terms_capital), shadowOf(dialog).getTitle().toString());
        assertEquals(terms, shadowOf(dialog).getMessage().toString());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());

        drawer(R.id.nav_terms);
        waitForScreen(TermsActivity.class);
        assertEquals(terms, text(R.id.terms_text));
    }

    @Test
    public void verifyMobileWithSmsCodeAfterAWrongOne() {
        // The server's code is "4321", so the "1234" typed first is wrong and must leave
        // mobile_verified at "0".
        unverifiedDriverWithCode("4321");
        startApp();
        waitForScreen(LoginActivity.class);
        logIn("driver@example.com", "Passw0rd");
        waitForScreen(VerificationActivity.class);
        assertEquals("+306912345678", text(R.id.phone_number));

        type(R.id.txt_pin_entry, "1234");
        click(R.id.btn_verify);
        waitForDialog(R.string.code_confirmation_failure, R.string.code_insert_confirmation_code);
        assertEquals("0", driver1("mobile_verified"));
        waitUntil("the alert to close", () -> dialogText().isEmpty());

        // The second attempt types the code the server holds, whatever it is.
        type(R.id.txt_pin_entry, server.smsCode("1"));
        click(R.id.btn_verify);
        // Nothing is bought yet, so the next step is choosing a package.
        waitForScreen(SelectPriceActivity.class);
        assertEquals("1", driver1("mobile_verified"));
        assertEquals("1", prefs().getString("UserMobileVerified", ""));
    }

    @Test
    public void resendSmsClearsPinAndSendsNewCode() {
        // The driver starts unverified with the code stored as given; after the resend, a
        // four-digit code must exist.
        unverifiedDriverWithCode("");
        startApp();
        waitForScreen(LoginActivity.class);
        logIn("driver@example.com", "Passw0rd");
        waitForScreen(VerificationActivity.class);
        type(R.id.txt_pin_entry, "12");

        click(R.id.link_sms);
        // The PIN field is cleared at the tap, before the success dialog is waited for.
        assertEquals("", text(R.id.txt_pin_entry));
        waitForDialog(R.string.code_sms_success, R.string.code_insert_new_code);
        assertTrue(server.smsCode("1").matches("\\d{4}"));
    }

    @Test
    public void editMobileFromDrawerAsksToVerifyItAndVerificationLinksBack() {
        startLoggedIn();
        drawer(R.id.nav_edituser);
        waitForScreen(EditUserActivity.class);
        assertEquals("+306912345678", text(R.id.edit_mobile));
        type(R.id.edit_mobile, "+306900000001");
        click(R.id.btn_save_user);

        waitForScreen(VerificationActivity.class);
        // Changing the mobile marks it unverified on the server and opens verification for the new
        // number.
        assertEquals("+306900000001", driver1("mobile"));
        assertEquals("0", driver1("mobile_verified"));
        assertEquals("+306900000001", text(R.id.phone_number));

        // The verification screen's edit link leads back to the edit form, which already shows the
        // saved number.
        click(R.id.edit_account);
        waitForScreen(EditUserActivity.class);
        assertEquals("+306900000001", text(R.id.edit_mobile));
    }

    @Test
    public void profileShowsDriverAndMinutesBalance() {
        synchronized (server) {
            // 125 minutes must be shown as 2 hours and 5 minutes, since 125 = 2 × 60 + 5.
            server.drivers.get("1").put("minutes_balance", "125");
        }
        startLoggedIn();
        // The profile shows the cache, which every screen refreshes from the server.
        waitUntil("the driver's minutes cached", () -> prefs().getInt("UserMinutesBalance", 0) == 125);
        drawer(R.id.nav_user);
        waitForScreen(UserActivity.class);

        assertEquals("Maria Papadopoulou", text(R.id.user_fullname));
        assertEquals("driver@example.com", text(R.id.user_email));
        assertEquals("+306912345678", text(R.id.user_mobile));
        assertEquals("2 " + string(R.string.text_hours) + " " + string(R.string.text_and) + " 5 "
                + string(R.string.text_minutes), text(R.id.user_minutes_balance));
    }

    @Test
    public void blockedDriverIsToldAndLogsOut() {
        synchronized (server) {
            server.drivers.get("1").put("disabled", "1");
        }
        startApp();
        waitForScreen(LoginActivity.class);
        logIn("driver@example.com", "Passw0rd");
        waitForDialog(R.string.code_blocked, R.string.code_blocked_text);

        // The negative button logs out: each listed preference key is gone, and no dialog text is
        // left.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitForScreen(LoginActivity.class);
        for (String key : new String[]{"UserID", "UserFirstname", "UserEmail", "UserMobile", "UserDisability"}) {
            assertFalse(key, prefs().contains(key));
        }
        assertEquals("", dialogText());
    }

    void logIn(String email, String password) {
        type(R.id.input_email, email);
        type(R.id.input_password, password);
        click(R.id.btn_login);
    }

    /** On the sign-up screen: a new driver's details, terms accepted. */
    void fillSignUp(String email, String password) {
        type(R.id.input_first_name, "Nikos");
        type(R.id.input_last_name, "Georgiou");
        type(R.id.input_email, email);
        ((EditText) ((ViewGroup) view(R.id.input_mobile)).getChildAt(0)).setText("6987654321");
        type(R.id.input_password, password);
        type(R.id.input_reEnterPassword, password);
        click(R.id.checkBox);
    }

    void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * performIdentifierAction calls the NavigationView listener as a tap would; idle() follows
     * before callers check the new screen.
     */
    void drawer(int itemId) {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Waits until the progress dialog of the last tap is gone. */
    void waitForAnswer() {
        // A null dialog also counts as done, which covers the case where no dialog was shown.
        waitUntil("the server's answer", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog == null || !dialog.isShowing();
        });
    }

    /**
     * Makes driver "1" unverified and stores the given SMS code for the verification tests.
     */
    void unverifiedDriverWithCode(String code) {
        synchronized (server) {
            server.drivers.get("1").put("mobile_verified", "0");
            server.drivers.get("1").put("sms_code", code);
        }
    }

    String driver1(String field) {
        synchronized (server) {
            return server.drivers.get("1").get(field);
        }
    }

    /**
     * A linear search over all drivers that returns the first map whose email matches, or null;
     * every driver map needs an email entry, or equals is called on null.
     */
    Map<String, String> driverWithEmail(String email) {
        synchronized (server) {
            for (Map<String, String> d : server.drivers.values()) {
                if (d.get("email").equals(email)) {
                    return d;
                }
            }
            return null;
        }
    }
}
