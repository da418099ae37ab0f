/*
 * Starts the app against the test server and checks the first screens a user meets. A fresh
 * install lands on log-in. Logging in the seeded driver lands on payment with the drawer filled.
 * Each drawer item opens its own screen and becomes the checked item. The first test also prints
 * the log-in screen's texts and renders the whole window into a PNG.
 */
package gr.cytaza.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: MainActivity opens as from the launcher, against the server stand-in, and
 * prints the texts of the screen it shows (a PNG of it goes to target/start-screen.png).
 * README: mvn -q test -Dtest=AppStartTest#freshInstallShowsLogInScreen -Dmaven.test.redirectTestOutputToFile=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

    @Test
    public void freshInstallShowsLogInScreen() throws Exception {
        // With no saved UserID, startApp is expected to bring up the log-in fragment in the
        // content area. waitForScreen then blocks until that fragment has a view.
        startApp();
        waitForScreen(LoginActivity.class);

        // The decor view holds the whole window, drawer and toolbar included, so the PNG shows
        // more than the fragment texts printed below.
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + screen().getClass().getSimpleName());
        for (String line : texts(screen().getView())) {
            System.out.println("  " + line);
        }
        // Measuring and laying out with EXACTLY specs gives the view tree the same 1080×1920 size
        // as the bitmap below, so draw fills the whole image.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory is resolved against the working directory. If it does not exist,
        // the stream throws and the test fails before its assertion.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only the presence of the log-in label is required, not the order or number of the other
        // texts.
        assertTrue(texts(screen().getView()).contains(string(R.string.ui_login)));
    }

    @Test
    public void seededDriverLogsInToPaymentWithDrawerFilled() {
        startApp();
        waitForScreen(LoginActivity.class);
        ((android.widget.EditText) view(R.id.input_email)).setText("driver@example.com");
        ((android.widget.EditText) view(R.id.input_password)).setText("Passw0rd");
        // click asserts that the button handled the click and idles once. The server's reply comes
        // later, so the next step waits for the screen.
        click(R.id.btn_login);

        // Nothing is bought yet, so the log-in routes to the payment screen.
        waitForScreen(PaymentActivity.class);
        // The stored UserID is the seeded driver's id, written by a successful log-in.
        assertEquals("1", prefs().getString("UserID", ""));
        NavigationView nav = view(R.id.nav_view);
        // The drawer header is filled after the payment screen appears, so its text is polled
        // rather than read at once.
        waitUntil("name in the drawer header", () -> text(R.id.TheName).equals("Maria Papadopoulou"));
        // Ten items, matching the ten screens the next test walks in menu order.
        assertEquals(10, nav.getMenu().size());
    }

    @Test
    public void everyDrawerItemOpensItsScreenAndIsChecked() {
        // This is set before startLoggedIn so that the first screen after start is the map, not
        // the info slides.
        prefs().edit().putString("ViewedInfo", "1").commit();
        startLoggedIn();
        NavigationView nav = view(R.id.nav_view);
        // The array order must follow the menu's item order, because item i is expected to open
        // screens[i] and become checked.
        Class<?>[] screens = {MapActivity.class, UserActivity.class, RentalsActivity.class, StationsActivity.class,
                SelectPriceActivity.class, PaymentsActivity.class, ReserveActivity.class, EditUserActivity.class,
                LicenceActivity.class, TermsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // performIdentifierAction runs the item's handler as a tap would, without opening the
            // drawer first.
            nav.getMenu().performIdentifierAction(nav.getMenu().getItem(i).getItemId(), 0);
            // asSubclass turns the entry into a Fragment type for waitForScreen, and throws
            // ClassCastException if an entry is not a Fragment.
            waitForScreen(screens[i].asSubclass(android.support.v4.app.Fragment.class));
            assertTrue(screens[i].getSimpleName() + " checks its item", nav.getMenu().getItem(i).isChecked());
        }
    }
}
