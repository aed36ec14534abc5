/*
 * Covers app start, sign-in and the switch between API hosts, each test running against the local
 * server through the shared driver. The tests check what the screens show and what ends up in
 * SharedPreference: the token, profile, chosen vehicle and the host kept under "app_mode". One
 * test puts a forwarding HttpServer in front of the server that delays only the profile request.
 * That test checks that sign-in has stored the profile before the main screen reads it.
 */
package com.alvirix.drivelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvirix.drivelog.api.ApiClient;
import com.alvirix.drivelog.ui.MainActivity;
import com.alvirix.drivelog.ui.login.LoginActivity;
import com.alvirix.drivelog.ui.login.SplashScreenActivity;
import com.alvirix.drivelog.utils.SharedPreference;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Executors;

/** Jobs 1 to 3: start, sign in, switch the API host. */
public class SignInTest extends AppTest {

    @Test
    public void startWithoutTokenEndsOnLogin() {
        driver.launch(SplashScreenActivity.class).waitFor(LoginActivity.class, 5000);
        // Passing through the splash screen without a token stores none.
        assertNull(SharedPreference.restoreString(driver.app, "user_token", null));
    }

    @Test
    public void startWithTokenFetchesProfileAndVehiclesAndOpensMain() throws Exception {
        SharedPreference.storeString(driver.app, token("driver", "driver123"), "user_token", null);
        driver.launch(SplashScreenActivity.class).waitFor(MainActivity.class, 10000);
        // The profile may be written after the main screen opens, so the test waits for it before
        // reading.
        driver.waitUntil(() -> SharedPreference.restoreString(driver.app, "profile", null) != null, 5000);
        assertTrue(SharedPreference.restoreString(driver.app, "profile", null).contains("Ahmad Firdaus"));
        // With no vehicle stored beforehand, the first vehicle becomes the chosen one.
        assertEquals("101", SharedPreference.restoreString(driver.app, "vehicle_id", null));
    }

    @Test
    public void signInStoresTokenProfileAndFirstVehicle() throws IOException {
        // The profile answer is held back, as on a slow line, so it would come after the vehicles.
        HttpServer front = slowProfileFront();
        // Points the app at the forwarding front, whose port the system picked.
        SharedPreference.storeString(driver.app, "http://127.0.0.1:" + front.getAddress().getPort() + "/",
                "app_mode", "app_mode");
        MainActivity main;
        try {
            main = signIn("driver", "driver123");
        } finally {
            // The front is stopped even if sign-in fails, so its port and threads do not carry
            // into later tests.
            front.stop(0);
        }
        // Read at once: the profile must be stored before MainActivity sets up its toolbar.
        assertEquals("Ahmad Firdaus", ((TextView) main.findViewById(R.id.text_view_fullname)).getText().toString());
        assertEquals("WXY 1234", ((TextView) main.findViewById(R.id.text_view_plate)).getText().toString());
        assertTrue(SharedPreference.restoreString(driver.app, "user_token", null).length() > 0);
        // The chosen vehicle, the list of two vehicles and the profile are read back through
        // MainActivity's restore methods.
        assertEquals("101", main.restoreVehicleId());
        assertEquals(2, main.restoreVehicleList().size());
        assertEquals("driver@fleet.example", main.restoreProfile().getEmail());
    }

    @Test
    public void signInKeepsTheVehicleChosenBefore() {
        SharedPreference.storeString(driver.app, "102", "vehicle_id", null);
        // A vehicle stored before sign-in must survive it rather than be replaced by the first
        // vehicle.
        assertEquals("102", signIn("driver", "driver123").restoreVehicleId());
    }

    @Test
    public void wrongPasswordShowsToastAndStaysOnLogin() {
        driver.launch(LoginActivity.class);
        driver.type(R.id.edit_text_username, "driver");
        driver.type(R.id.edit_text_password, "wrong");
        driver.click(R.id.button_sign_in);
        String wrong = driver.app.getString(R.string.error_wrong_password);
        // The screen stays on login and no token is saved after the refusal.
        assertTrue(driver.waitUntil(() -> wrong.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(driver.top() instanceof LoginActivity);
        assertNull(SharedPreference.restoreString(driver.app, "user_token", null));
    }

    @Test
    public void emptyFieldsAreFlaggedTogether() {
        driver.launch(LoginActivity.class);
        driver.click(R.id.button_sign_in);
        // Both errors come from one tap, so every field is checked rather than stopping at the
        // first; the settle afterwards shows that no screen change follows.
        assertEquals(driver.app.getString(R.string.error_login_username_empty),
                ((EditText) driver.view(R.id.edit_text_username)).getError().toString());
        assertEquals(driver.app.getString(R.string.error_login_password_empty),
                ((EditText) driver.view(R.id.edit_text_password)).getError().toString());
        driver.settle(300);
        assertTrue(driver.top() instanceof LoginActivity);
    }

    @Test
    public void expiredVehiclesShowToastAndStillOpenMain() {
        signIn("expired", "expired123");
        // signIn still returns the main screen, while the toast warns that the vehicles are
        // expired.
        assertEquals(driver.app.getString(R.string.error_vehicle_expired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void threeTapsOnModeButtonToggleTheStoredHost() {
        driver.launch(LoginActivity.class);
        Button mode = driver.view(R.id.btn_mode);
        mode.performClick();
        mode.performClick();
        // Two taps leave the stored host unchanged, and the third switches it to the dev host.
        assertEquals(server.baseUrl(), SharedPreference.restoreString(driver.app, "app_mode", "app_mode"));
        mode.performClick();
        assertEquals("https://dev.api.fleet.example/", SharedPreference.restoreString(driver.app, "app_mode", "app_mode"));
        assertEquals("Dev Mode", mode.getText().toString());
        // ApiClient uses the newly stored host at once.
        assertEquals("https://dev.api.fleet.example/", ApiClient.getClient(driver.app).baseUrl().toString());
        for (int i = 0; i < 3; i++) {
            mode.performClick();
        }
        // Three further taps switch back to the other host, and the label drops the dev text.
        assertEquals("https://api.fleet.example/", ApiClient.getClient(driver.app).baseUrl().toString());
        assertFalse(mode.getText().toString().contains("Dev"));
    }

    /** Passes each request on to the stand-in, answering "profile" a second late. */
    private HttpServer slowProfileFront() throws IOException {
        // Port 0 lets the system pick a free port, which the caller reads from getAddress.
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the held profile request sleep without holding up the other requests.
        front.setExecutor(Executors.newCachedThreadPool());
        front.createContext("/", exchange -> {
            // The path without its leading slash is appended to the server's base URL.
            String path = exchange.getRequestURI().toString().substring(1);
            if (path.equals("profile")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            HttpURLConnection to = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            to.setRequestMethod(exchange.getRequestMethod());
            // Only these two headers are copied, which carry the token and the body type.
            for (String header : new String[] {"Authorization", "Content-Type"}) {
                if (exchange.getRequestHeaders().containsKey(header)) {
                    to.setRequestProperty(header, exchange.getRequestHeaders().getFirst(header));
                }
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0) {
                to.setDoOutput(true);
                to.getOutputStream().write(body);
            }
            int code = to.getResponseCode();
            // For codes of 400 and above the body is read from the error stream, since
            // getInputStream throws for them; the code itself is passed back unchanged.
            byte[] answer = (code < 400 ? to.getInputStream() : to.getErrorStream()).readAllBytes();
            // String.valueOf turns a missing content type into the text "null" instead of failing.
            exchange.getResponseHeaders().set("Content-Type", String.valueOf(to.getContentType()));
            // Sending the exact length before the body lets the client read it without chunking.
            exchange.sendResponseHeaders(code, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        front.start();
        return front;
    }
}
