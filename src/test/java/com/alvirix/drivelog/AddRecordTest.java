/*
 * Drives the refuel and report forms end to end through the driver. start grants permissions, sets
 * the GPS position and signs in. open waits for a tab's list and taps its add button. The tests
 * then fill fields, answer choosers with files and save, and saved waits for the list to grow from
 * two rows to three. Checks go past the screen to the uploaded files' bytes, the local
 * RefuelDatabase and ReportDatabase, and the cached fuel types. The gps shadow set in start is
 * shared with the tests that turn the provider off or count its listeners.
 */
package com.alvirix.drivelog;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.location.*;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alvirix.drivelog.adapter.*;
import com.alvirix.drivelog.model.*;
import com.alvirix.drivelog.ui.*;
import com.alvirix.drivelog.ui.refuel.*;
import com.alvirix.drivelog.ui.report.*;
import com.alvirix.drivelog.utils.*;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

/** Jobs 8 to 12: adding refuels and reports, their photos and their location. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddRecordTest extends AppTest {

    /**
     * The addresses the forms must show for the positions 3.1590, 101.7130 and 3.1466, 101.7113
     * used below.
     */
    private static final String AMPANG = "Jalan Ampang, 50450 Kuala Lumpur";
    private static final String BINTANG = "Jalan Bukit Bintang, 55100 Kuala Lumpur";
    /**
     * The limit passed to every waitUntil and waitFor call.
     */
    private static final long WAIT = 10000;

    @Test
    @Config(qualifiers = "en-rDE")   // a decimal comma
    public void addRefuelPrefillsUploadsAndListsTheRecord() throws IOException {
        // Berlin is an hour ahead of UTC in December, so the 10:30 am typed below must reach the
        // server as 09:30:00.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        MainActivity main = start(3.1590, 101.7130, CAMERA, ACCESS_FINE_LOCATION);
        RecyclerView list = open(main, RefuelFragment.class, AddRefuelActivity.class);
        assertEquals("12000", text(R.id.edit_text_odometer));
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(new Date()), text(R.id.edit_text_date));
        assertTrue(text(R.id.edit_text_time).matches("\\d{1,2}:\\d\\d \\S+"));
        shows(R.id.edit_text_location, AMPANG);
        // The fuel types fetched for the form are stored under "fuel_types", the fallback the last
        // test depends on.
        assertTrue(driver.waitUntil(() -> "[RON95, RON97, Diesel]".equals(     // cached
                Arrays.toString(SharedPreference.restoreStringArray(driver.app, "fuel_types", null))), WAIT));

        File receipt = jpeg("receipt.jpg", 64);
        driver.type(R.id.edit_text_litre, "3.47");
        driver.type(R.id.edit_text_cost, "50");
        driver.type(R.id.edit_text_odometer, "11950");   // below the vehicle's 12000
        ((Spinner) driver.view(R.id.spinner_fuel)).setSelection(2);
        pick(driver.view(R.id.view_upload_photo), receipt);
        driver.click(R.id.button_save);
        driver.settle(300);
        // The save stops before any upload: the odometer must exceed the vehicle's 12000, so 11950
        // fails here and 12100 passes below.
        assertEquals("Your odometer must higher than 12000KM", error(R.id.text_input_odometer));
        assertTrue(driver.top() instanceof AddRefuelActivity);   // nothing sent
        driver.type(R.id.edit_text_odometer, "12100");
        driver.type(R.id.edit_text_date, "05 Dec 2026");
        driver.type(R.id.edit_text_time, "10:30 am");
        driver.click(R.id.button_save);

        Refuel added = ((RefuelAdapter) saved(list)).refuels.get(0);
        assertEquals("2026-12-05 09:30:00", added.getTrackedAt());   // UTC
        // Spinner index 2 of [RON95, RON97, Diesel] is Diesel, and "3.47" is still read as 3.47
        // under the decimal-comma locale. A cost of 50 comes back as the double 50.0, and 3.1590
        // prints as 3.159.
        assertEquals("Diesel 3.47 12100 50.0 3.159 " + AMPANG, added.getFuel() + " " + added.getPricePerLitre() + " "
                + added.getOdometer() + " " + added.getCost() + " " + added.getLatitude() + " " + added.getLocation());
        // The 64-pixel receipt is uploaded byte for byte, unlike the large photo of the third
        // test.
        assertArrayEquals(Files.readAllBytes(receipt.toPath()), fetch(added.getReceipt()));
        // The same record, found by its id, is also in the local database opened for "101".
        assertEquals(AMPANG, new RefuelDatabase(driver.app, "101").getRefuelById(added.getId()).getLocation());

        open(main, RefuelFragment.class, AddRefuelActivity.class);   // starts from this save's price and fuel
        assertEquals("3.47", text(R.id.edit_text_litre));
        assertEquals("Diesel", ((Spinner) driver.view(R.id.spinner_fuel)).getSelectedItem().toString());
    }

    @Test
    public void addReportUploadsMessagePriorityLocationAndPhotos() throws IOException {
        MainActivity main = start(3.1590, 101.7130, CAMERA, ACCESS_FINE_LOCATION);
        RecyclerView list = open(main, ReportFragment.class, AddReportActivity.class);
        shows(R.id.edit_text_location, AMPANG);
        driver.type(R.id.edit_text_message, "Side mirror cracked");
        ((Spinner) driver.view(R.id.spinner_priority)).setSelection(1);
        pick(driver.view(R.id.view_upload_photo), jpeg("a.jpg", 64));
        RecyclerView album = driver.view(R.id.recyclerView);
        // After one photo the album holds that photo and the add tile, so row 1 is the tile; the
        // second pick makes three rows.
        pick(row(album, 1).findViewById(R.id.image_view_photo), jpeg("b.jpg", 80));   // the add tile
        assertEquals(3, count(album));
        // One holder is bound as the add tile and then as a photo, as the RecyclerView does when
        // it recycles rows. The photo binding must bring back the cancel view and drop the tile's
        // click handler. performClick returns false when no listener runs.
        RecyclerView.Adapter<RecyclerView.ViewHolder> photos = (RecyclerView.Adapter) album.getAdapter();
        RecyclerView.ViewHolder recycled = photos.createViewHolder(album, 0);
        photos.bindViewHolder(recycled, 2);   // the add tile's row, handed back for a photo
        photos.bindViewHolder(recycled, 0);
        assertEquals(View.VISIBLE, recycled.itemView.findViewById(R.id.image_view_cancel).getVisibility());
        assertFalse(recycled.itemView.findViewById(R.id.image_view_photo).performClick());   // no camera
        driver.click(R.id.button_save);

        Report added = ((ReportAdapter) saved(list)).reports.get(0);
        // Priority choice 1 is stored as 10, while a save with no choice gets 100. 101.7130 prints
        // as 101.713, and both photos are sent.
        assertEquals("Side mirror cracked 10 101.713 2", added.getMessage() + " " + added.getPriority() + " "
                + added.getLongitude() + " " + added.getPictures().length);
        assertEquals(2, new ReportDatabase(driver.app, "101").getReportById(added.getId()).getPictures().length);
    }

    @Test
    public void photosAskForCameraAreRemovableAndBigOnesAreCompressed() throws IOException {
        MainActivity main = start(3.1590, 101.7130, ACCESS_FINE_LOCATION);
        RecyclerView list = open(main, ReportFragment.class, AddReportActivity.class);
        driver.click(R.id.view_upload_photo);
        // CAMERA was not granted, so the tap only asks for it; once granted, the chooser opens and
        // answers with a bitmap under "data", which becomes one photo beside the add tile.
        hostAnswers(CAMERA);
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        driver.answer(last(Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().putExtra("data", shot));
        RecyclerView album = driver.view(R.id.recyclerView);
        assertEquals(2, count(album));
        // Removing the only photo leaves just the add tile, so the save below is refused.
        row(album, 0).findViewById(R.id.image_view_cancel).performClick();
        driver.type(R.id.edit_text_message, "Dent on the tailgate");
        driver.click(R.id.button_save);   // only the add tile is left: no photo
        assertTrue(shows(R.string.empty_photo));

        File big = jpeg("big.jpg", 1200);
        // Random pixels at 1200 × 1200 and quality 100 give a file of over 1 MB.
        assertTrue(big.length() > 1000000);
        pick(driver.view(R.id.view_upload_photo), big);
        driver.click(R.id.button_save);
        Report added = ((ReportAdapter) saved(list)).reports.get(0);
        assertEquals(100, added.getPriority());
        assertEquals(1, added.getPictures().length);
        byte[] uploaded = fetch(added.getPictures()[0]);
        // The upload must shrink to under half the original and still hold more than 1000 bytes.
        // Byte 1 being 0xD8 shows it is still a JPEG, since that format starts with FF D8.
        assertTrue(uploaded.length + " of " + big.length(), uploaded.length > 1000 && uploaded.length < big.length() / 2);
        assertEquals((byte) 0xD8, uploaded[1]);
    }

    @Test
    public void locationPickerSearchesPansAndReturnsThePlace() {
        MainActivity main = start(3.1590, 101.7130, ACCESS_FINE_LOCATION);
        open(main, ReportFragment.class, AddReportActivity.class);
        shows(R.id.edit_text_location, AMPANG);
        driver.view(R.id.edit_text_location).requestFocus();
        // Focusing the location field opens the picker, whose map starts at the form's position.
        LocationActivity loc = driver.waitFor(LocationActivity.class, WAIT);
        assertTrue(driver.waitUntil(() -> loc.map != null, WAIT));
        assertEquals(3.1590, loc.map.getCameraPosition().target.latitude, 1e-9);

        RecyclerView results = driver.view(R.id.recyclerView);
        driver.type(R.id.edit_text_search, "Am");
        // Two letters bring no list; "Ampang" below brings two matches.
        assertEquals(View.GONE, results.getVisibility());
        driver.type(R.id.edit_text_search, "Ampang");   // the Singapore match is left out
        assertTrue(driver.waitUntil(() -> count(results) == 2, WAIT));
        assertNotSame(Looper.getMainLooper().getThread(), HostGeocoder.searchedOn);   // the screen stays free
        assertEquals("Jalan Ampang Hilir", rowText(results, 1));
        // With the geocoder unreachable, the earlier matches are hidden and a toast reports the
        // failure.
        HostGeocoder.reachable = false;
        driver.type(R.id.edit_text_search, "Ampang Hilir");
        assertTrue(driver.waitUntil(() -> results.getVisibility() == View.GONE, WAIT));   // no stale places
        assertEquals("Service not Available", ShadowToast.getTextOfLatestToast());
        HostGeocoder.reachable = true;
        driver.type(R.id.edit_text_search, "Nowhere");
        assertTrue(driver.waitUntil(() -> driver.app.getString(R.string.location_not_found).equals(rowText(results, 0)), WAIT));
        // The keyboard's search action searches even a two-letter query.
        driver.type(R.id.edit_text_search, "Du");
        ((EditText) driver.view(R.id.edit_text_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(driver.waitUntil(() -> "Jalan Duta".equals(rowText(results, 0)), WAIT));
        row(results, 0).performClick();
        assertEquals("Jalan Duta, 50480 Kuala Lumpur, Wilayah Persekutuan", text(R.id.edit_text_search));
        assertTrue(driver.screen().contains("Jalan Duta at 3.161900, 101.617800"));   // the marker

        loc.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(3.1466, 101.7113)));
        assertEquals(BINTANG, text(R.id.edit_text_search));
        // 0.00002 degrees of latitude is about 2.2 m (one degree is about 111 km). The picker
        // keeps 3.1466, so a move that small does not replace the chosen point.
        loc.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(3.14662, 101.7113)));   // ~2 m
        assertEquals(3.1466, loc.latitude, 1e-9);

        driver.click(R.id.button_done);
        // The result carries the last camera point, not the Jalan Duta search result chosen before
        // it.
        assertEquals(101.7113, shadowOf(loc).getResultIntent().getDoubleExtra("longitude", 0), 1e-9);
        driver.waitFor(AddReportActivity.class, WAIT);
        assertEquals(BINTANG, text(R.id.edit_text_location));
    }

    @Test
    public void currentLocationAsksPermissionFillsAddressAndAlertsWhenOff() {
        MainActivity main = start(3.1466, 101.7113, CAMERA);
        open(main, RefuelFragment.class, AddRefuelActivity.class);
        // Without the location permission the field stays empty until the request is answered; the
        // grant then fills in the address for 3.1466, 101.7113.
        assertEquals("", text(R.id.edit_text_location));
        hostAnswers(ACCESS_FINE_LOCATION);
        shows(R.id.edit_text_location, BINTANG);
        driver.back();

        // The network provider has been off since start, so with GPS off too no provider is
        // enabled, and the form shows the settings alert instead of an address.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open(main, ReportFragment.class, AddReportActivity.class);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location is off", shadowOf(alert).getTitle().toString());
        assertEquals("", text(R.id.edit_text_location));
    }

    @Test
    public void emptyFormsFlagEveryMissingFieldAtOnce() {
        MainActivity main = start(0, 0, CAMERA, ACCESS_FINE_LOCATION);   // location on, no fix yet
        open(main, RefuelFragment.class, AddRefuelActivity.class);
        driver.type(R.id.edit_text_date, "");
        driver.type(R.id.edit_text_time, "");
        driver.type(R.id.edit_text_odometer, "11950");
        driver.click(R.id.button_save);
        assertError(R.string.empty_price_litre, R.id.text_input_litre);
        assertError(R.string.empty_cost, R.id.text_input_cost);
        assertError(R.string.empty_location, R.id.text_input_location);
        assertError(R.string.empty_date, R.id.text_input_date);
        assertError(R.string.empty_time, R.id.text_input_time);
        assertEquals("Your odometer must higher than 12000KM", error(R.id.text_input_odometer));
        assertTrue(shows(R.string.empty_photo));
        // Emptied, the odometer gets the empty message instead of the one about 12000.
        driver.type(R.id.edit_text_odometer, "");
        driver.click(R.id.button_save);
        assertError(R.string.empty_odometer, R.id.text_input_odometer);
        driver.back();
        assertEquals(0, gps.getLocationUpdateListeners().size());   // the wait for a fix ends with the form

        open(main, ReportFragment.class, AddReportActivity.class);
        driver.click(R.id.button_save);
        assertError(R.string.empty_message, R.id.text_input_message);
        assertError(R.string.empty_location_report, R.id.text_input_location);
        assertTrue(shows(R.string.empty_photo));
    }

    @Test
    public void fuelTypesFallBackToTheCacheThenToTheBundledList() {
        MainActivity main = start(0, 0, CAMERA, ACCESS_FINE_LOCATION);
        SharedPreference.storeString(driver.app, "201", "vehicle_id", null);   // the server refuses it
        open(main, RefuelFragment.class, AddRefuelActivity.class);
        assertTrue(driver.waitUntil(() -> "Vehicle not found".equals(ShadowToast.getTextOfLatestToast()), WAIT));
        driver.settle(200);
        assertEquals("[RON95, RON97, Diesel]", items(driver.view(R.id.spinner_fuel)));   // R.array.refuel_spinner
        driver.back();

        SharedPreference.storeStringArray(driver.app, new String[]{"RON95", "Euro 5"}, "fuel_types", null);
        // ApiClient reads this host on every call, so the fetch fails and the cached pair stored
        // above fills the spinner.
        SharedPreference.storeString(driver.app, "http://127.0.0.1:1/", "app_mode", "app_mode");   // unreachable
        open(main, RefuelFragment.class, AddRefuelActivity.class);
        assertTrue(driver.waitUntil(() -> items(driver.view(R.id.spinner_fuel)).equals("[RON95, Euro 5]"), WAIT));
    }

    private ShadowLocationManager gps;

    /** Grants storage and these, turns the GPS on (a fix unless latitude is 0), signs in. */
    private MainActivity start(double latitude, double longitude, String... permissions) {
        // Storage and coarse location are always granted. Only the permissions each test names
        // vary, so a test can leave out CAMERA or fine location to reach the paths that ask for
        // them.
        shadowOf(driver.app).grantPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION);
        shadowOf(driver.app).grantPermissions(permissions);
        gps = shadowOf((LocationManager) driver.app.getSystemService(Context.LOCATION_SERVICE));
        // Only GPS is on, so LocationDetector registers with that provider alone, and turning GPS
        // off later leaves none.
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, latitude == 0 ? null : fix);
        return signIn("driver", "driver123");
    }

    /** The user allows what the form asked for in the host's dialog: pause, grant, result, resume. */
    private void hostAnswers(String permission) {
        Activity form = driver.top();
        ShadowActivity.PermissionsRequest asked = shadowOf(form).getLastRequestedPermission();
        assertEquals(permission, asked.requestedPermissions[0]);
        shadowOf(driver.app).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];   // all PERMISSION_GRANTED (0)
        // The pause and resume around the answer match what an activity goes through while a
        // system dialog covers it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(form);
        form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(form);
        driver.settle(100);
    }

    /** Waits for the tab's list, taps its add button and waits for the form; returns the list. */
    private RecyclerView open(MainActivity main, Class<? extends Fragment> tab, Class<? extends Activity> form) {
        // The first fragment of the tab's class among the main screen's fragments; get fails the
        // test when the tab is absent.
        View page = main.getSupportFragmentManager().getFragments().stream().filter(tab::isInstance).findFirst().get().getView();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // Two rows mean the list has loaded; saved then expects exactly three, with the new record
        // first.
        assertTrue(driver.waitUntil(() -> count(list) >= 2, WAIT));
        page.findViewById(R.id.fab).performClick();
        driver.waitFor(form, WAIT);
        return list;
    }

    private RecyclerView.Adapter<?> saved(RecyclerView list) {
        driver.waitFor(MainActivity.class, WAIT);
        assertTrue(driver.waitUntil(() -> count(list) == 3, WAIT));
        return list.getAdapter();
    }

    /** Taps an add-photo view and picks the file in the chooser it starts. */
    private void pick(View add, File image) {
        add.performClick();
        driver.settle(100);
        // The chooser's reply carries the file's Uri as its data.
        driver.answer(last(Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    private ShadowActivity.IntentForResult last(String action) {
        ShadowActivity.IntentForResult sent = driver.external.get(driver.external.size() - 1);
        assertEquals(action, sent.intent.getAction());
        return sent;
    }

    /** A JPEG of random pixels (hard to compress) at full quality. */
    private File jpeg(String name, int size) throws IOException {
        // Seeded with the size, so a given size always yields the same image; OR-ing 0xFF000000
        // makes every pixel opaque.
        int[] pixels = new Random(size).ints(size * size).map(c -> c | 0xFF000000).toArray();
        File file = new File(driver.app.getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private String text(int id) {
        return ((TextView) driver.view(id)).getText().toString();
    }

    private void shows(int id, String text) {
        assertTrue(driver.waitUntil(() -> text.equals(text(id)), WAIT));
    }

    private boolean shows(int message) {
        return driver.waitUntil(() -> driver.screen().contains(driver.app.getString(message)), WAIT);
    }

    private String error(int id) {
        // getError is null when no error shows; String.valueOf turns that into "null" instead of
        // throwing.
        return String.valueOf(((TextInputLayout) driver.view(id)).getError());
    }

    private void assertError(int message, int id) {
        assertEquals(driver.app.getString(message), error(id));
    }

    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Lays the list out phone-wide and returns its row i. */
    private static View row(RecyclerView list, int i) {
        // An exact 1080 width and an unspecified height (spec 0) lay out every row, so
        // getChildAt(i) can reach any of them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.getChildAt(i);
    }

    private static String rowText(RecyclerView list, int i) {
        // Refuel rows and search results both put their text in text_view_location.
        return ((TextView) row(list, i).findViewById(R.id.text_view_location)).getText().toString();
    }

    private static String items(Spinner spinner) {
        String[] items = new String[spinner.getAdapter().getCount()];
        // Joined as Arrays.toString does, for example "[RON95, RON97, Diesel]".
        Arrays.setAll(items, i -> spinner.getAdapter().getItem(i).toString());
        return Arrays.toString(items);
    }
}
