/*
 * Tests the hour-package picker, card payment through the card form, the payment history and
 * licence photo upload against the test server. Robolectric's native graphics are used, so
 * pictures are really encoded and decoded. Each test logs in through startOnMap and moves through
 * the drawer, while server state such as the gateway result, drivers and packages is changed
 * inside blocks synchronized on the server. The card form and the image chooser are driven by
 * hand: openCardForm records the started request in cardRequest, then returnCardForm or
 * pickLicencePhoto feeds a result back to the app's activity, so the calls must come in that
 * order. The checks read the server's stored rows, the cached preferences and the views shown.
 */
package gr.cytaza.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.cooltechworks.creditcarddesign.CardEditActivity;
import com.google.gson.JsonObject;
import com.xw.repo.BubbleSeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Choosing an hour package, paying for it by card, the payment history and uploading
 * licence photos. Real image coding (NATIVE graphics), so the photos uploaded can be decoded.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PaymentLicenceTest.RealMediaBitmaps.class)
public class PaymentLicenceTest extends AppTestBase {

    /**
     * Robolectric's own shadow answers MediaStore.Images.Media.getBitmap with a blank 100x100
     * bitmap whatever the Uri; this one lets the framework's code decode the picked file.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMediaBitmaps {
        /**
         * Marks getBitmap as the method Robolectric substitutes for the framework's while this
         * shadow is configured.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // The @Direct reflector call reaches the framework's own getBitmap and skips this
            // shadow, so the call does not come back here.
            return reflector(MediaReflector.class).getBitmap(resolver, uri);
        }

        @ForType(MediaStore.Images.Media.class)
        interface MediaReflector {
            @Static
            @Direct
            Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException;
        }
    }

    // ---- Choose an hour package ----

    @Test
    public void choosingPackageShowsItAndBuyingOpensPaymentForIt() {
        BubbleSeekBar bar = openPackages();
        // The bar runs from 1 to 8 hours and starts at 4, joined into one string so a single
        // assertion covers all three values.
        assertEquals("1..8 at 4", bar.getMin() + ".." + bar.getMax() + " at " + bar.getProgress());
        assertEquals("4 " + string(R.string.text_hours), text(R.id.package_hours));

        bar.setProgress(1);
        // One hour takes the singular text, while two or more take the plural.
        assertEquals("1 " + string(R.string.text_hour), text(R.id.package_hours));
        bar.setProgress(2);
        assertEquals("2 " + string(R.string.text_hours), text(R.id.package_hours));
        // The label puts the count and the word "hours" after the resource text, unlike
        // package_hours, which uses the text_hours resource.
        assertEquals(string(R.string.activity_package_label) + " 2 hours", text(R.id.package_label));
        assertEquals(string(R.string.activity_total_cost) + " 9.50€", text(R.id.package_cost));
        // The cost per hour is the total over the hours: 9.50€ / 2 = 4.75€/h.
        assertEquals(string(R.string.activity_cost_per_hour) + " 4.75€/h", text(R.id.package_cost_per_hour));

        click(R.id.btn_buy_hours);
        waitForScreen(PaymentActivity.class);
        // The stored amount 950 is the 9.50€ total in cents, alongside 2 hours, VIP "0" and
        // duration "30".
        assertEquals("950 2 0 30", prefs().getString("PaymentAmount", "") + " " + prefs().getString("PaymentHours", "")
                + " " + prefs().getString("PaymentVIP", "") + " " + prefs().getString("PaymentDuration", ""));
        assertEquals(string(R.string.code_update_account_with_amount), text(R.id.amountText));
        assertEquals(string(R.string.code_amount) + "9.50€", text(R.id.amount));
    }

    @Test
    public void packagesUnavailableLeaveTheBarUnset() {
        startOnMap();
        // The server is stopped before the screen opens, so the package request fails.
        server.stop();
        openDrawerItem(R.id.nav_selectprice);
        waitForScreen(SelectPriceActivity.class);
        // The loading dialog's text clearing marks the request as finished, after which both texts
        // must still be empty.
        waitUntil("the loading dialog closed", () -> dialogText().isEmpty());
        assertEquals("", text(R.id.package_hours));
        assertEquals("", text(R.id.package_cost));
    }

    // ---- Pay by card ----

    @Test
    public void paidCardBuysThePackageAndShowsItInTheHistory() {
        openPaymentFor4Hours();
        // The gateway is set to approve here, while the declined-card test leaves this unset.
        server.gatewayPaid = true;
        payWith("Maria Papadopoulou", "4111 1111 1111 1111", "12/30", "123");

        waitForDialog(R.string.code_payment_success, R.string.code_payment_success_amount_added);
        waitForScreen(PaymentsActivity.class);
        synchronized (server) {
            // Only the first stored card is read. Its last four digits come from the typed number,
            // and the expiry is stored as a date built from the typed month and year.
            Map<String, String> card = server.cards.values().iterator().next();
            assertEquals("1111 2030-12-01 Maria Papadopoulou",
                    card.get("Last4") + " " + card.get("ExpirationDate") + " " + card.get("CardHolderName"));
            assertEquals(1, server.payments.size());
            Map<String, String> payment = server.payments.values().iterator().next();
            // Four hours cost 17.00€, stored as 1700, and the payment for driver 1 is marked
            // completed.
            assertEquals("1 1700 1", payment.get("driver_id") + " " + payment.get("amount") + " " + payment.get("completed"));
            // The payment row keeps the ID of the first gateway transaction.
            assertEquals(server.transactions.get(0).get("TransactionId"), payment.get("transaction_id"));
            Map<String, String> driver = server.drivers.get("1");
            // The driver is now payment-verified and credited 240 minutes, which is 4 hours × 60.
            assertEquals("1 240", driver.get("payment_verified") + " " + driver.get("minutes_balance"));
        }
        assertEquals("1", prefs().getString("UserPaymentVerified", ""));
        assertEquals(240, prefs().getInt("UserMinutesBalance", 0));
        // The history shows the amount as 17.00, which is 1700 divided by 100.
        waitUntil("the payment listed", () -> texts(view(R.id.payments_list)).contains("17.00"));
    }

    @Test
    public void declinedCardStoresNoPaymentAndGoesBackToPackages() {
        openPaymentFor4Hours();
        payWith("Maria Papadopoulou", "4111 1111 1111 1111", "12/30", "123");

        waitForDialog(R.string.code_payment_failure, R.string.code_check_data);
        waitForScreen(SelectPriceActivity.class);
        synchronized (server) {
            // Without gatewayPaid, the gateway transaction ends with status "E", no payment is
            // stored and the driver keeps 0 and 0.
            assertEquals("E", server.transactions.get(0).get("StatusId"));
            assertTrue(server.payments.isEmpty());
            Map<String, String> driver = server.drivers.get("1");
            assertEquals("0 0", driver.get("payment_verified") + " " + driver.get("minutes_balance"));
        }
    }

    @Test
    public void paidCardTheServerFailsToRecordOrCreditTellsTheUser() {
        openPaymentFor4Hours();
        server.gatewayPaid = true;
        // The removed driver row is kept so it can be put back before the second attempt.
        Map<String, String> driver;
        synchronized (server) {
            driver = server.drivers.remove("1");   // the payment insert answers id 0
        }
        payWith("Maria Papadopoulou", "4111 1111 1111 1111", "12/30", "123");
        waitForDialog(R.string.code_updating_payment_failure, R.string.code_contact_admin_for_payment);
        waitForScreen(SelectPriceActivity.class);

        synchronized (server) {
            // Driver 1 is restored so the second payment's insert succeeds.
            server.drivers.put("1", driver);
        }
        // Returning reloads the packages screen, and buying again needs its packages to have
        // arrived.
        waitUntil("the packages loaded", () -> !text(R.id.package_hours).isEmpty());
        click(R.id.btn_buy_hours);
        waitForScreen(PaymentActivity.class);
        // The listener removes the driver when the request to /api/driver/payment/ is queued, so
        // the payment insert still succeeds but the driver update answers id 0. It stays
        // registered on the shared requestQueue afterwards.
        MyFragment.requestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("/api/driver/payment/")) {
                synchronized (server) {
                    server.drivers.remove("1");   // the driver update answers id 0
                }
            }
        });
        payWith("Maria Papadopoulou", "4111 1111 1111 1111", "12/30", "123");
        waitForDialog(R.string.code_updating_payment_failure, R.string.code_contact_admin_for_payment);
        waitForScreen(SelectPriceActivity.class);
        synchronized (server) {
            // Exactly one payment exists: the first attempt stored none, and the second stored its
            // payment before the driver update failed.
            assertEquals(1, server.payments.size());
        }
    }

    @Test
    public void orderTheGatewayRefusesTellsTheUser() {
        // A package the server offers for nothing: the gateway refuses an order of 0.
        ReflectionHelpers.<JsonObject>getField(server, "packages").getAsJsonObject("hours").getAsJsonObject("4")
                .addProperty("price", "0");
        // The packages screen loads after the price change above, so the 4-hour package it offers
        // costs 0.
        openPaymentFor4Hours();
        payWith("Maria Papadopoulou", "4111 1111 1111 1111", "12/30", "123");
        waitForDialog(R.string.code_payment_failure, R.string.code_please_try_again);
        waitForScreen(SelectPriceActivity.class);
        synchronized (server) {
            // No order reached the server.
            assertTrue(server.orders.isEmpty());
        }
    }

    @Test
    public void invalidOrCancelledCardFormAsksForCardData() {
        openPaymentFor4Hours();
        payWith("Maria Papadopoulou", "4111 1111 1111 1111", "12/30", "12");   // CVV too short
        waitForDialog(R.string.code_payment_failure, R.string.code_insert_required_card_data);
        // The first payment screen is kept so the wait can tell the fresh one, opened by the
        // positive button, apart from it.
        final PaymentActivity first = (PaymentActivity) screen();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil("a fresh payment screen", () -> screen() != first && screen() instanceof PaymentActivity
                && screen().getView() != null);

        CardEditActivity form = openCardForm();
        // Backing out of the form returns no card data, and the app answers with the same failure
        // as for invalid data.
        form.onBackPressed();
        returnCardForm(form);
        waitForDialog(R.string.code_payment_failure, R.string.code_insert_required_card_data);
        // The negative button leaves payment for the map.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        waitForScreen(MapActivity.class);
        synchronized (server) {
            assertTrue(server.orders.isEmpty());
        }
    }

    @Test
    public void repliesAfterLeavingPackagesOrPaymentsAreDropped() throws InterruptedException {
        startOnMap();
        leaveBeforeTheReply(new SelectPriceActivity());
        leaveBeforeTheReply(new PaymentsActivity());
        // Afterwards the terms screen is expected to be current.
        assertTrue(screen() instanceof TermsActivity);
    }

    // ---- Payment history ----

    @Test
    public void paymentHistoryListsTheDriversCompletedPayments() {
        synchronized (server) {
            // Both payments belong to driver 1: the first is completed and the second is not.
            server.payments.put("1", payment("1", "1250", "ORD-1", "TX-1", "1", "2026-01-05 10:00:00"));
            server.payments.put("2", payment("2", "500", "ORD-2", "TX-2", "0", "2026-01-06 11:00:00"));
        }
        startOnMap();
        openDrawerItem(R.id.nav_payments);
        waitForScreen(PaymentsActivity.class);

        final ListView list = view(R.id.payments_list);
        waitUntil("the payments listed", () -> list.getChildCount() > 0);
        // Only the completed payment reaches the adapter, so the list holds one row.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        // The amount 1250 is shown as 12.50, alongside the creation time, order and transaction.
        assertEquals("2026-01-05 10:00:00 ORD-1 12.50 TX-1", rowText(row, R.id.date) + " " + rowText(row, R.id.order)
                + " " + rowText(row, R.id.amount) + " " + rowText(row, R.id.transaction));
    }

    // ---- Upload licence photos ----

    @Test
    public void pickedLicencePhotoIsShownAndUploaded() throws IOException {
        openLicence();
        pickLicencePhoto(R.id.licence1image, pictureFile("front.png", 400, 200, Color.RED));
        // Before upload, the picked 400×200 picture is shown at its own width.
        assertEquals(400, shownBitmap(R.id.licence1image).getWidth());
        assertEquals(View.VISIBLE, view(R.id.rotate1).getVisibility());
        // Only slot one has a photo, so only its rotate button shows.
        assertEquals(View.GONE, view(R.id.rotate2).getVisibility());

        sendLicence();
        // After upload the server keeps slot one as 800×400, twice the picked size.
        assertEquals("800x400", storedLicenceSize(1));
        synchronized (server) {
            String images = server.drivers.get("1").get("licence_images");
            // The value is four comma-separated slots in brackets: slot one named d1_l1_ plus
            // digits plus .jpg, and the other three empty. The preferences hold the same string.
            assertTrue(images, images.matches("\\[d1_l1_\\d+\\.jpg,,,\\]"));
            assertEquals(images, prefs().getString("UserLicenceImages", ""));
        }
        // After the reload, the screen shows the stored 800-wide photo rather than the picked one.
        waitUntil("the stored photo shown", () -> shownBitmap(R.id.licence1image) != null
                && shownBitmap(R.id.licence1image).getWidth() == 800);
    }

    @Test
    public void rotatingSlotOneUploadsSlotOnesPhotoTurned() throws IOException {
        openLicence();
        pickLicencePhoto(R.id.licence1image, pictureFile("front.png", 400, 200, Color.RED));
        // Slot two gets a 200×400 picture that is never rotated.
        pickLicencePhoto(R.id.licence2image, pictureFile("back.png", 200, 400, Color.BLUE));
        click(R.id.rotate1);
        // One tap on rotate1 turns slot one's view by 90 degrees.
        assertEquals(90f, view(R.id.licence1image).getRotation(), 0f);

        sendLicence();
        // Slot one is stored as 400×800, which is 800×400 turned a quarter, while slot two is
        // stored as 800×1600.
        assertEquals("400x800", storedLicenceSize(1));
        assertEquals("800x1600", storedLicenceSize(2));
    }

    @Test
    public void licenceUploadWithServerDownShowsNetworkError() throws IOException {
        openLicence();
        pickLicencePhoto(R.id.licence1image, pictureFile("front.png", 400, 200, Color.RED));
        server.stop();
        click(R.id.btn_verify);
        waitForDialog(R.string.code_update_info_fail, R.string.code_error_network);
        // The rotate button stays visible after the failure, so the screen still holds the picked
        // photo.
        assertEquals(View.VISIBLE, view(R.id.rotate1).getVisibility());
    }

    @Test
    public void verifiedLicenceShowsStoredPhotosAndCannotBeChanged() {
        synchronized (server) {
            // A 120×60 JPEG is stored under the licences path, named in the driver's
            // licence_images, and the licence is marked verified.
            server.images.put("drivers/licences/front.jpg", picture(120, 60, Color.GREEN, Bitmap.CompressFormat.JPEG));
            server.drivers.get("1").put("licence_images", "[front.jpg]");
            server.drivers.get("1").put("licence_verified", "1");
        }
        startOnMap();
        // The login's profile must be cached before the licence screen reads the verified flag.
        waitUntil("the profile cached", () -> "1".equals(prefs().getString("UserLicenceVerified", "")));
        // From here on, AsyncTasks run on the calling thread when executed, so the stored photo's
        // download finishes inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        openDrawerItem(R.id.nav_licence);
        waitForScreen(LicenceActivity.class);

        waitUntil("the stored photo shown", () -> shownBitmap(R.id.licence1image) != null
                && shownBitmap(R.id.licence1image).getWidth() == 120);
        assertEquals(string(R.string.activity_photos_verified), text(R.id.main_text));
        assertEquals(View.GONE, view(R.id.btn_verify).getVisibility());
        // performClick returns false when no click listener is set, and no chooser is started for
        // a result.
        assertFalse(view(R.id.licence1image).performClick());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    // ---- Helpers ----
    /** Logged in as the seeded driver, who has seen the onboarding tour before, on the map. */
    void startOnMap() {
        // commit writes ViewedInfo before returning, so login lands on the map instead of the
        // tour.
        prefs().edit().putString("ViewedInfo", "1").commit();
        startLoggedIn();
        waitForScreen(MapActivity.class);
    }

    /**
     * This runs the menu item's action as if it were tapped in the drawer, then idles so the
     * screen change is processed.
     */
    void openDrawerItem(int id) {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Logged in, on the package screen with the server's packages loaded. */
    BubbleSeekBar openPackages() {
        startOnMap();
        openDrawerItem(R.id.nav_selectprice);
        waitForScreen(SelectPriceActivity.class);
        // An empty package_hours text means the packages have not arrived yet.
        waitUntil("the packages loaded", () -> !text(R.id.package_hours).isEmpty());
        return view(R.id.bubbleseekbar);
    }

    /** Buys the package the bar starts at (4 hours, 17.00€). */
    void openPaymentFor4Hours() {
        openPackages();
        click(R.id.btn_buy_hours);
        waitForScreen(PaymentActivity.class);
    }

    /**
     * openCardForm sets this and returnCardForm reads it, so returnCardForm must run after
     * openCardForm for the same form.
     */
    private ShadowActivity.IntentForResult cardRequest;

    /** Taps the pay button and opens the card form it asks for. */
    CardEditActivity openCardForm() {
        click(R.id.btn_agreepayment);
        // The pay button starts the form for a result, and the request is taken from the
        // activity's list of started activities.
        cardRequest = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CardEditActivity.class.getName(), cardRequest.intent.getComponent().getClassName());
        // Robolectric records started activities without launching them, so the form is built here
        // through its created, started and resumed states.
        return Robolectric.buildActivity(CardEditActivity.class, cardRequest.intent).setup().get();
    }

    /** Hands the card form's result back to the app (the host's part). */
    void returnCardForm(CardEditActivity form) {
        // The form must already have called finish, so its result code and data are final.
        assertTrue(form.isFinishing());
        // The form's result code and intent are delivered to the app's activity against the
        // original request intent.
        shadowOf(activity).receiveResult(cardRequest.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();
    }

    void payWith(String holder, String number, String expiry, String cvv) {
        CardEditActivity form = openCardForm();
        form.holderNameField.setText(holder);
        form.numberField.setText(number);
        form.expiryField.setText(expiry);
        form.cvvField.setText(cvv);
        // performClick returns true only if the OK button has a listener.
        assertTrue(form.okButton.performClick());
        returnCardForm(form);
    }

    /**
     * Builds a server payment row for driver 1, with an empty JSON response and project 1.
     */
    static Map<String, String> payment(String id, String amount, String order, String transaction, String completed,
                                       String createdAt) {
        Map<String, String> p = new HashMap<>();
        p.put("id", id);
        p.put("driver_id", "1");
        p.put("amount", amount);
        p.put("order_id", order);
        p.put("transaction_id", transaction);
        p.put("response", "{}");
        p.put("completed", completed);
        // success copies completed, so a completed payment is also marked successful.
        p.put("success", completed);
        p.put("project_id", "1");
        p.put("created_at", createdAt);
        return p;
    }

    static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Logged in, on the licence screen; its downloads of stored photos finish before it shows. */
    void openLicence() {
        startOnMap();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        openDrawerItem(R.id.nav_licence);
        waitForScreen(LicenceActivity.class);
    }

    static byte[] picture(int width, int height, int color, Bitmap.CompressFormat format) {
        // The bitmap is ARGB_8888 and filled with one colour. Quality 100 matters for JPEG, while
        // PNG is lossless and ignores it.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 100, out);
        // Under NATIVE graphics mode these are real encoded bytes that BitmapFactory can decode.
        return out.toByteArray();
    }

    /** A PNG in the app's cache, as a gallery would hand it over. */
    Uri pictureFile(String name, int width, int height, int color) throws IOException {
        // The file goes in the app's cache directory, and its file Uri is what RealMediaBitmaps
        // lets MediaStore decode.
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(picture(width, height, color, Bitmap.CompressFormat.PNG));
        }
        return Uri.fromFile(file);
    }

    /** Taps a licence slot and picks the picture in the chooser it opens (the host's part). */
    void pickLicencePhoto(int slotId, Uri picture) {
        click(slotId);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // RESULT_OK with the picture's Uri as data is the answer a gallery would give.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
        idle();
    }

    Bitmap shownBitmap(int imageId) {
        ImageView image = view(imageId);
        // The result is null when the image has no drawable or a drawable that is not a bitmap.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** Taps send and waits for the screen to reload with the server's answer. */
    void sendLicence() {
        final LicenceActivity before = (LicenceActivity) screen();
        click(R.id.btn_verify);
        // A different LicenceActivity instance with its view created means the reload has
        // finished.
        waitUntil("the licence screen reloaded", () -> screen() != before && screen() instanceof LicenceActivity
                && screen().getView() != null);
    }

    /** Width x height of the photo the server stores for licence slot n. */
    String storedLicenceSize(int n) {
        byte[] jpeg;
        synchronized (server) {
            // Brackets are stripped and the rest is split with limit -1 so empty trailing slots
            // stay. "[a.jpg,,,]" gives four names, "a.jpg" and three empties, while split without
            // the limit would give just one.
            String[] names = server.drivers.get("1").get("licence_images").replaceAll("[\\[\\]]", "").split(",", -1);
            jpeg = server.images.get("drivers/licences/" + names[n - 1]);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is decoded, so no pixels are allocated and decodeByteArray returns null,
        // while outWidth and outHeight still receive the size.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        return bounds.outWidth + "x" + bounds.outHeight;
    }
}
