/*
 * Tests for the profile screen, vehicle choice, log out and the about screen. Each test signs in
 * as the seeded driver and opens the profile from the toolbar. Small helpers read record counts
 * from the per-vehicle databases, query the toolbar search, lay out the vehicle list so that its
 * rows exist, and read the intents handed to other apps from the driver. The assertions check both
 * what the screens show and what the app stores: preferences, databases and files.
 */
package com.alvirix.drivelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvirix.drivelog.ui.MainActivity;
import com.alvirix.drivelog.ui.login.LoginActivity;
import com.alvirix.drivelog.ui.profile.ProfileActivity;
import com.alvirix.drivelog.ui.profile.ProfileAlvirixActivity;
import com.alvirix.drivelog.ui.profile.SelectVehicleActivity;
import com.alvirix.drivelog.utils.Constant;
import com.alvirix.drivelog.utils.RefuelDatabase;
import com.alvirix.drivelog.utils.ReportDatabase;
import com.alvirix.drivelog.utils.SharedPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 14 to 17: profile, vehicle choice, log out, about. */
public class ProfileTest extends AppTest {

    private static final String HILUX = "WXY 1234 / Toyota Hilux 2.4 (pickup)";
    private static final String DMAX = "VBA 5678 / Isuzu D-Max 3.0 (lorry)";

    /** Signs in, waits until the tabs stored the seeded records, taps the toolbar; returns main. */
    private MainActivity openProfile() {
        MainActivity main = signIn("driver", "driver123");
        // The profile shows the stored counts, so the wait goes on until the main screen's tabs
        // have stored both seeded refuels and both reports of vehicle 101.
        assertTrue(driver.waitUntil(() -> main.restoreProfile() != null
                && refuels("101") == 2 && reports("101") == 2, 10000));
        driver.<Toolbar>view(R.id.toolbar).performClick();
        driver.waitFor(ProfileActivity.class, 5000);
        return main;
    }

    private void openVehiclesFromProfile() {
        driver.click(R.id.lVehicle);
        driver.waitFor(SelectVehicleActivity.class, 5000);
        // Expanding the search item creates its SearchView, which search then writes its query
        // into.
        menu().findItem(R.id.action_search).expandActionView();
    }

    private int refuels(String vehicle) {
        // A database opened for the given vehicle id; the count reflects what the app stored for
        // that vehicle.
        return new RefuelDatabase(driver.app, vehicle).getRefuelCount();
    }

    private int reports(String vehicle) {
        return new ReportDatabase(driver.app, vehicle).getReportCount();
    }

    private String text(int id) {
        return driver.<TextView>view(id).getText().toString();
    }

    private Menu menu() {
        return driver.<Toolbar>view(R.id.toolbar).getMenu();
    }

    private static boolean shown(Fragment tab, int id) {
        // A tab counts as showing a view only once its own view exists and that child is VISIBLE.
        return tab.getView() != null && tab.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void assertStatus(int color) {
        // The status icon's tint is compared as a SRC_ATOP filter built from the given color
        // resource.
        assertEquals(new PorterDuffColorFilter(driver.app.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP),
                driver.<ImageView>view(R.id.iv_status).getColorFilter());
    }

    /** Types into the toolbar search, lays the list out as on a phone and returns its rows. */
    private List<View> search(String query, List<String> texts) {
        ((SearchView) menu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        // RecyclerView creates its child rows only during layout, so without measure and layout
        // getChildCount would stay 0. The fixed 1080 by 1920 size decides how many rows are laid
        // out.
        RecyclerView list = driver.view(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        // texts is refilled in row order as "plate / description", so one list can be passed to
        // several searches.
        texts.clear();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(row);
            texts.add(((TextView) row.findViewById(R.id.text_view_plate)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.text_view_description)).getText());
        }
        return rows;
    }

    private AlertDialog logoutDialog() {
        // The log out menu action is triggered directly. The newest AlertDialog is taken from the
        // shadow, and its message must be the logout_alert string before the dialog is returned.
        menu().performIdentifierAction(R.id.action_logout, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(driver.app.getString(R.string.logout_alert), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private Intent lastExternal() {
        // The intent of the most recent request handed to another app.
        return driver.external.get(driver.external.size() - 1).intent;
    }

    @Test
    public void profileShowsUserVehicleSubscriptionAndStoredCounts() {
        openProfile();
        assertEquals("Ahmad Firdaus", text(R.id.text_view_fullname));
        assertEquals("Subscriptions until 1 January 2031", text(R.id.text_view_subscription));
        assertEquals("Toyota Hilux 2.4 (pickup)", text(R.id.text_view_vehicle));
        assertEquals("WXY 1234", text(R.id.text_view_plate));
        // The status dot for the first vehicle is tinted grey_dark.
        assertStatus(R.color.grey_dark);
        assertEquals("2 times", text(R.id.text_view_refuels));
        assertEquals("2 times", text(R.id.text_view_reports));
        // the placeholder is 64 px, the server's avatar.png 96 px; Picasso delivers in timed batches
        ImageView avatar = driver.view(R.id.image_view_avatar);
        // waitUntil lets time pass between checks, which the timed image batches need before the
        // bitmap appears in the view.
        assertTrue(driver.waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 96, 10000));
    }

    @Test
    public void pickedVehicleIsStoredShownOnProfileAndMainReloadsForIt() {
        MainActivity main = openProfile();
        // Vehicle 101 has records, so both tabs show their lists before the switch.
        assertTrue(shown(main.refuelFragment, R.id.view_list) && shown(main.reportFragment, R.id.view_list));
        openVehiclesFromProfile();
        List<String> texts = new ArrayList<>();
        search("", texts);
        assertEquals(Arrays.asList(HILUX, DMAX), texts);
        // The query "vba" matches only the D-Max plate; the returned rows let the test click that
        // one.
        List<View> rows = search("vba", texts);
        assertEquals(Arrays.asList(DMAX), texts);
        rows.get(0).performClick();

        driver.waitFor(ProfileActivity.class, 5000);
        // Choosing the vehicle stores its id 102 and returns to the profile, which now shows the
        // green status and zero counts for it.
        assertEquals("102", SharedPreference.restoreString(driver.app, "vehicle_id", null));
        assertEquals("VBA 5678", text(R.id.text_view_plate));
        assertEquals("Isuzu D-Max 3.0 (lorry)", text(R.id.text_view_vehicle));
        assertStatus(R.color.green);
        assertEquals("0 times", text(R.id.text_view_refuels));
        assertEquals("0 times", text(R.id.text_view_reports));

        driver.back();
        // assertSame shows that the main screen is the same instance, resumed under the profile,
        // not rebuilt.
        assertSame(main, driver.waitFor(MainActivity.class, 5000));
        assertEquals("VBA 5678", text(R.id.text_view_plate));
        // vehicle 102 has no records: both tabs reload and show their empty views
        assertTrue(driver.waitUntil(() -> shown(main.refuelFragment, R.id.view_empty)
                && shown(main.reportFragment, R.id.view_empty)
                && !shown(main.refuelFragment, R.id.view_list) && !shown(main.reportFragment, R.id.view_list), 5000));
    }

    @Test
    public void searchWithEmptyTextRestoresEveryVehicle() {
        openProfile();
        // a fleet of eight: more rows than the list keeps for reuse, so filtering creates new ones
        String stored = SharedPreference.restoreString(driver.app, "vehicles_list", null);
        // Six spare entries with ids 901 to 906 are appended before the closing bracket of the
        // stored JSON array, giving eight vehicles in stored order.
        StringBuilder fleet = new StringBuilder(stored.substring(0, stored.lastIndexOf(']')));
        List<String> all = new ArrayList<>(Arrays.asList(HILUX, DMAX));
        for (int i = 1; i <= 6; i++) {
            fleet.append(",{\"id\":\"90").append(i).append("\",\"vehicle_number\":\"WXY 900").append(i)
                    .append("\",\"description\":\"Spare\"}");
            all.add("WXY 900" + i + " / Spare");
        }
        SharedPreference.storeString(driver.app, fleet.append(']').toString(), "vehicles_list", null);
        openVehiclesFromProfile();
        List<String> texts = new ArrayList<>();
        // "zzz" matches nothing; "wxy" matches the Hilux and the six spares, 7 in all, without the
        // D-Max.
        search("zzz", texts);
        assertEquals(0, texts.size());
        search("wxy", texts);
        assertEquals(7, texts.size());
        assertFalse(texts.contains(DMAX));
        // Clearing the query must bring back all eight rows in their stored order.
        search("", texts);
        assertEquals(all, texts);
    }

    @Test
    public void logOutEmptiesEveryVehicleCacheAndPreferencesAndOpensLoginInAFreshTask() {
        openProfile();
        // A row is also written for vehicle 102, which was never selected, so the wipe must cover
        // every vehicle's tables and not only the current one.
        new RefuelDatabase(driver.app, "102").getWritableDatabase().execSQL("INSERT INTO refuel (id) VALUES ('9')");
        new ReportDatabase(driver.app, "102").getWritableDatabase().execSQL("INSERT INTO report (id) VALUES ('9')");
        logoutDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginActivity login = driver.waitFor(LoginActivity.class, 5000);
        int fresh = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The sign-in screen must be started as a fresh task, which also makes the driver drop
        // every other screen.
        assertEquals(fresh, login.getIntent().getFlags() & fresh);
        assertEquals(Arrays.asList(0, 0, 0, 0), Arrays.asList(refuels("101"), reports("101"), refuels("102"), reports("102")));
        assertTrue(SharedPreference.restoreString(driver.app, "user_token", null) == null
                && SharedPreference.restoreString(driver.app, "vehicles_list", null) == null
                && SharedPreference.restoreString(driver.app, "profile", null) == null);
        // With the stack cleared, leaving the sign-in screen leaves no activity at all.
        driver.back();
        assertNull(driver.top());
    }

    @Test
    public void logOutAnsweredNoKeepsEverything() {
        openProfile();
        Object profile = driver.top();
        logoutDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the dialog is answered No, settle gives any delayed work time to run before the
        // checks that the same screen is on top and the data is untouched.
        driver.settle(300);
        assertSame(profile, driver.top());
        assertEquals(Arrays.asList(2, 2), Arrays.asList(refuels("101"), reports("101")));
        assertNotNull(SharedPreference.restoreString(driver.app, "user_token", null));
        assertEquals("101", SharedPreference.restoreString(driver.app, "vehicle_id", null));
    }

    @Test
    public void aboutShowsVersionMapAndHandsFeedbackMailAndCallToOtherApps() throws Exception {
        openProfile();
        driver.click(R.id.view_about_alvirix);
        ProfileAlvirixActivity about = driver.waitFor(ProfileAlvirixActivity.class, 5000);
        assertEquals("App Version: Android v1.0.5", text(R.id.tv_version));
        // The map's state shows up in the screen's texts, so the wait watches the zoom and the
        // marker line there.
        assertTrue(driver.waitUntil(() -> driver.screen().contains("zoom 17.0")
                && driver.screen().contains("(no title) at 3.161909, 101.617843"), 5000));

        File log = new File(Constant.APP_PATH, "alvirix_Android_user_1.txt");
        // The log file is deleted first, so the content check below reads a file written by this
        // feedback action.
        log.delete();
        driver.click(R.id.button_feedback);
        // Feedback first asks for storage permission, and the request reaches external as a
        // permission-request intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", lastExternal().getAction());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(about).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted on the application, and the callback with request code 1 is
        // then made by hand, because nothing in the test calls onRequestPermissionsResult.
        about.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        driver.settle(200);
        assertEquals(Intent.ACTION_CHOOSER, lastExternal().getAction());
        // The chooser wraps the mail intent in EXTRA_INTENT, and its recipient, copy and subject
        // are checked there.
        Intent mail = lastExternal().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("support@alvirix.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals(Arrays.asList("feedback@alvirix.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_CC)));
        assertEquals("DriveLog Android feedback v1.0.5", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String content = new String(Files.readAllBytes(log.toPath()));
        // The log file written for the feedback must contain the signed-in user's id and email.
        assertTrue(content, content.contains("User ID: 1\nUser Email: driver@fleet.example"));

        driver.click(R.id.tv_contact_email);
        Intent contact = lastExternal().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList("support@alvirix.example"), Arrays.asList(contact.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // The contact mail has the same recipient as the feedback mail but no copy address.
        assertNull(contact.getStringArrayExtra(Intent.EXTRA_CC));

        driver.click(R.id.tv_office);
        assertEquals(Intent.ACTION_DIAL, lastExternal().getAction());
        assertEquals("tel:+603-1234 5678", lastExternal().getData().toString());

        driver.back();   // once more with storage refused: the mail is offered all the same
        driver.click(R.id.view_about_alvirix);
        // A new about screen is opened and the permission is denied this time; the chooser must
        // still be offered.
        shadowOf(driver.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        driver.click(R.id.button_feedback);
        driver.waitFor(ProfileAlvirixActivity.class, 5000).onRequestPermissionsResult(1,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        driver.settle(200);
        assertEquals(Intent.ACTION_CHOOSER, lastExternal().getAction());
    }
}
