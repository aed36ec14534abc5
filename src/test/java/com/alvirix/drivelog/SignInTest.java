package com.alvirix.drivelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.alvirix.drivelog.api.ApiClient;
import com.alvirix.drivelog.ui.MainActivity;
import com.alvirix.drivelog.ui.login.LoginActivity;
import com.alvirix.drivelog.ui.login.SplashScreenActivity;
import com.alvirix.drivelog.utils.SharedPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 3: start, sign in, switch the API host. */
public class SignInTest extends AppTest {

    @Test
    public void startWithoutTokenEndsOnLogin() {
        driver.launch(SplashScreenActivity.class).waitFor(LoginActivity.class, 5000);
        assertNull(SharedPreference.restoreString(driver.app, "user_token", null));
    }

    @Test
    public void startWithTokenFetchesProfileAndVehiclesAndOpensMain() throws Exception {
        SharedPreference.storeString(driver.app, token("driver", "driver123"), "user_token", null);
        driver.launch(SplashScreenActivity.class).waitFor(MainActivity.class, 10000);
        driver.waitUntil(() -> SharedPreference.restoreString(driver.app, "profile", null) != null, 5000);
        assertTrue(SharedPreference.restoreString(driver.app, "profile", null).contains("Ahmad Firdaus"));
        assertEquals("101", SharedPreference.restoreString(driver.app, "vehicle_id", null));
    }

    @Test
    public void signInStoresTokenProfileAndFirstVehicle() {
        MainActivity main = signIn("driver", "driver123");
        assertTrue(SharedPreference.restoreString(driver.app, "user_token", null).length() > 0);
        assertEquals("101", main.restoreVehicleId());
        assertEquals(2, main.restoreVehicleList().size());
        assertTrue(driver.waitUntil(() -> main.restoreProfile() != null, 5000));
        assertEquals("driver@fleet.example", main.restoreProfile().getEmail());
    }

    @Test
    public void signInKeepsTheVehicleChosenBefore() {
        SharedPreference.storeString(driver.app, "102", "vehicle_id", null);
        assertEquals("102", signIn("driver", "driver123").restoreVehicleId());
    }

    @Test
    public void wrongPasswordShowsToastAndStaysOnLogin() {
        driver.launch(LoginActivity.class);
        driver.type(R.id.edit_text_username, "driver");
        driver.type(R.id.edit_text_password, "wrong");
        driver.click(R.id.button_sign_in);
        String wrong = driver.app.getString(R.string.error_wrong_password);
        assertTrue(driver.waitUntil(() -> wrong.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(driver.top() instanceof LoginActivity);
        assertNull(SharedPreference.restoreString(driver.app, "user_token", null));
    }

    @Test
    public void emptyFieldsAreFlaggedTogether() {
        driver.launch(LoginActivity.class);
        driver.click(R.id.button_sign_in);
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
        assertEquals(driver.app.getString(R.string.error_vehicle_expired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void threeTapsOnModeButtonToggleTheStoredHost() {
        driver.launch(LoginActivity.class);
        Button mode = driver.view(R.id.btn_mode);
        mode.performClick();
        mode.performClick();
        assertEquals(server.baseUrl(), SharedPreference.restoreString(driver.app, "app_mode", "app_mode"));
        mode.performClick();
        assertEquals("https://dev.api.fleet.example/", SharedPreference.restoreString(driver.app, "app_mode", "app_mode"));
        assertEquals("Dev Mode", mode.getText().toString());
        assertEquals("https://dev.api.fleet.example/", ApiClient.getClient(driver.app).baseUrl().toString());
        for (int i = 0; i < 3; i++) {
            mode.performClick();
        }
        assertEquals("https://api.fleet.example/", ApiClient.getClient(driver.app).baseUrl().toString());
        assertFalse(mode.getText().toString().contains("Dev"));
    }
}
