/*
 * Base for the app tests. Before each test a FleetServer is started on a free port with the data
 * in stubs/fleet-data.txt, and a new AppDriver is pointed at its base URL; after each test the
 * server stops. Subclasses sign in through the UI with signIn, or get a token over plain HTTP with
 * token.
 */
package com.alvirix.drivelog;

import com.alvirix.drivelog.ui.MainActivity;
import com.alvirix.drivelog.ui.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.TimeZone;

import fleetserver.FleetServer;

/**
 * Each test runs the app against a fresh fleet-server stand-in on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public abstract class AppTest {

    protected FleetServer server;
    protected AppDriver driver;

    /**
     * The default time zone as it was when the test instance was built, restored after each test
     * so that a test which changes it leaves the next one unaffected.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startServer() throws IOException {
        // reachable is static and outlives a test, so it is reset here in case an earlier test
        // left the geocoder failing.
        HostGeocoder.reachable = true;
        // Port 0 makes the system pick a free port; baseUrl reports the address that results.
        server = FleetServer.start(0, Path.of("stubs/fleet-data.txt"));
        driver = new AppDriver(server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** Signs in through the login screen and waits for the main screen. */
    protected MainActivity signIn(String username, String password) {
        driver.launch(LoginActivity.class);
        driver.type(R.id.edit_text_username, username);
        driver.type(R.id.edit_text_password, password);
        driver.click(R.id.button_sign_in);
        // Allows 10 s for the sign-in round trip to the server and the switch to the main screen.
        return driver.waitFor(MainActivity.class, 10000);
    }

    /** A token the server issues for the user, as another device would get it. */
    protected String token(String username, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "auth").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Keeps only the value of the "token" field; a body with no such field comes back
            // whole, trimmed.
            return body.replaceAll(".*\"token\"\\s*:\\s*\"([^\"]+)\".*", "$1").trim();
        }
    }
}
