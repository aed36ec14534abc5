/*
 * Runs the refuel and report tabs of the main screen end to end. Each test seeds the per-vehicle
 * stores, signs in and waits for a list to fill, then reads rows, opens a details screen or
 * operates the calendar panel with synthetic taps. The helpers at the bottom are shared by every
 * test: shown waits for a tab's list to reach an exact item count, row flattens a row's visible
 * texts, and showMonth, dots and tapDay work the calendar widget. The default time zone is fixed
 * before each test because stored times are converted for display, so every expected row depends
 * on it.
 */
package com.alvirix.drivelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvirix.drivelog.adapter.RefuelAdapter;
import com.alvirix.drivelog.model.Refuel;
import com.alvirix.drivelog.model.Report;
import com.alvirix.drivelog.ui.MainActivity;
import com.alvirix.drivelog.ui.refuel.RefuelDetailsActivity;
import com.alvirix.drivelog.ui.report.ReportDetailsActivity;
import com.alvirix.drivelog.utils.RefuelDatabase;
import com.alvirix.drivelog.utils.ReportDatabase;
import com.alvirix.drivelog.utils.SharedPreference;
import com.alvirix.drivelog.utils.location.AddressGeocoder;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/** Jobs 4-7 and 13: the refuel and report lists, their details screens and the calendar filter. */
public class RecordListTest extends AppTest {

    /**
     * Text the seeded coordinates resolve to; it is expected both in list rows and on the details
     * screens.
     */
    private static final String BUKIT_BINTANG = "Jalan Bukit Bintang, 55100 Kuala Lumpur";
    /**
     * The newest report as row() renders it: date, time, priority and message joined by " | ".
     */
    private static final String REPORT_2 = "10 Dec 2026 | 5:15 PM | High | Brakes grinding, pads need replacing";
    /**
     * Rows that stored() produces for days 7 and 25; only the day differs because stored() fixes
     * the time, cost and place.
     */
    private static final String S7 = "07 Nov 2026 | 9:00 AM | RM 45.50 | Jalan Duta";
    private static final String S25 = "25 Nov 2026 | 9:00 AM | RM 45.50 | Jalan Duta";

    /**
     * Runs before each test, so every date and time compared below is formatted in one zone
     * whatever the machine's default is.
     */
    @Before
    public void malaysianTime() { // the seeds' UTC times are shown in the device's zone
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
    }

    @Test
    public void refuelTabMergesStoredAndFetchedNewestFirstAtMost30() {
        RefuelDatabase store = new RefuelDatabase(driver.app, "101");
        // Twenty-nine stored refuels plus the two the server returns make 31, one more than the
        // list may show, so exactly one record must be dropped.
        for (int day = 1; day <= 29; day++) {
            store.addRefuel(stored("s" + day, day));
        }
        RecyclerView list = shown(signIn("driver", "driver123"), 0, 30);
        assertEquals("10 Dec 2026 | 5:15 PM | RM 80.00 | " + BUKIT_BINTANG, row(list, 0));
        assertEquals("03 Dec 2026 | 10:30 AM | RM 50.00 | " + BUKIT_BINTANG, row(list, 1));
        assertEquals("29 Nov 2026 | 9:00 AM | RM 45.50 | Jalan Duta", row(list, 2));
        // Index 29 is the last of the 30 rows, and finding the second-oldest seed there shows that
        // the cap removes records from the oldest end.
        assertEquals("s2", ((RefuelAdapter) list.getAdapter()).refuels.get(29).getId()); // s1 left out
        // The store keeps all 31, so the cap only limits what the list shows, and fetched records
        // are written into the store.
        assertEquals(31, store.getRefuelCount());
        // A fetched record is stored with its resolved location filled in.
        assertEquals(BUKIT_BINTANG, store.getRefuelById("2").getLocation());

        // The first row is the newest record, so its id must be the one passed to the details
        // screen.
        list.getChildAt(0).performClick();
        assertEquals("2", driver.waitFor(RefuelDetailsActivity.class, 5000).getIntent().getStringExtra("id"));
    }

    @Test
    public void reportTabStoresFirstLoadAndShowsTheStoreWhenNothingIsNew() {
        MainActivity main = signIn("driver", "driver123");
        main.tabLayout.getTabAt(1).select();
        RecyclerView list = shown(main, 1, 2);
        assertEquals(REPORT_2, row(list, 0));
        assertEquals("03 Dec 2026 | 10:30 AM | Low | Tyre pressure warning light is on", row(list, 1));
        ReportDatabase store = new ReportDatabase(driver.app, "101");
        // The first load writes both fetched reports into the store.
        assertEquals(2, store.getReportCount());

        MainActivity again = (MainActivity) driver.launch(MainActivity.class).top(); // nothing new
        // The second launch still shows two rows, and the store's count does not grow, so records
        // that are already stored are not written again.
        assertEquals(REPORT_2, row(shown(again, 1, 2), 0));
        assertEquals(2, store.getReportCount());
    }

    @Test
    public void refuelDetailsShowTheRecordItsReceiptAndTheMap() {
        // Row 1 is the second-newest refuel, whose fields are checked below.
        shown(signIn("driver", "driver123"), 0, 2).getChildAt(1).performClick();
        driver.waitFor(RefuelDetailsActivity.class, 5000);
        assertShows("Date\n03 Dec 2026\nTime\n10:30 AM\nCost\nRM 50.00\nLitres\n24.39L\nOdometer\n11650KM\n"
                + "Fuel\nRON95\nLocation\n" + BUKIT_BINTANG + "\nReceipt");
        // The coordinates appear with six decimals; assertMapAt spells out the full camera and
        // marker text expected.
        assertMapAt("3.147800, 101.695300");
        assertPhotoLoaded();
    }

    @Test
    public void reportDetailsShowTheReportAndStoreItsGeocodedLocation() {
        MainActivity main = signIn("driver", "driver123");
        main.tabLayout.getTabAt(1).select();
        RecyclerView list = shown(main, 1, 2);
        ReportDatabase store = new ReportDatabase(driver.app, "101");
        // Before the details screen opens, the stored report has no location.
        assertEquals(null, store.getReportById("1").getLocation());
        list.getChildAt(1).performClick();
        assertEquals("1", driver.waitFor(ReportDetailsActivity.class, 5000).getIntent().getStringExtra("id"));
        assertShows("Date\n03 Dec 2026\nTime\n10:30 AM\nPriority\nLow\nMessage\nTyre pressure warning light is on\n"
                + "Location\n" + BUKIT_BINTANG + "\nPhotos");
        // Once the details screen has resolved the address, it is written back to the store.
        assertEquals(BUKIT_BINTANG, store.getReportById("1").getLocation());
        assertMapAt("3.141200, 101.686500");
        assertPhotoLoaded();
    }

    @Test
    public void storeFindsNoRecordForUnknownKeysAndKeepsAReportWithoutPictures() {
        RefuelDatabase refuels = new RefuelDatabase(driver.app, "101");
        ReportDatabase reports = new ReportDatabase(driver.app, "101");
        // Unknown ids and unknown dates both come back as null rather than throwing.
        assertNull(refuels.getRefuelById("9"));
        assertNull(refuels.getRefuelByDate("01 Jan 2026"));
        assertNull(reports.getReportById("9"));
        assertNull(reports.getReportByDate("01 Jan 2026"));
        // A report with an empty picture array must come back as an empty array, not as null.
        reports.addReport(new Report("r1", "01 Nov 2026", "9:00 AM", 5, "Wipers worn", "Jalan Duta",
                3.1619, 101.6178, new String[0], "2026-11-01 01:00:00"));
        assertEquals(0, reports.getReportById("r1").getPictures().length);

        MainActivity main = signIn("driver", "driver123");
        main.tabLayout.getTabAt(1).select();
        // The added report is older than the two fetched ones, so in a newest-first list it is row
        // 2.
        shown(main, 1, 3).getChildAt(2).performClick();
        driver.waitFor(ReportDetailsActivity.class, 5000);
        assertShows("Message\nWipers worn\nLocation\nJalan Duta");
        // On the details screen this id is the photo list, which is hidden when there are no
        // pictures.
        assertEquals(View.GONE, driver.view(R.id.recyclerView).getVisibility());
    }

    @Test
    public void calendarMarksTheVisibleTabsDaysAndFiltersItByRange() {
        RefuelDatabase store = new RefuelDatabase(driver.app, "101");
        store.addRefuel(stored("s25", 25));
        // Its created time stays in November while its date text moves into the next month, so the
        // dot asserted later shows that the calendar marks days by the date text.
        Refuel lastDay = stored("s31", 30);
        lastDay.setDate("31 Dec 2026");
        store.addRefuel(lastDay);
        MainActivity main = signIn("driver", "driver123");
        // Two server refuels plus the two seeds give four rows.
        RecyclerView refuels = shown(main, 0, 4);
        View panel = driver.view(R.id.view_calendar);
        filter(main); // opens it, and the second tap closes it
        filter(main);
        // Closing is not immediate, so the test polls for the panel to be gone.
        assertTrue(driver.waitUntil(() -> panel.getVisibility() == View.GONE, 10000));
        filter(main);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Select a start date", text(R.id.text_view_instruction));
        CompactCalendarView calendar = driver.view(R.id.calendarView);
        showMonth(calendar, Calendar.NOVEMBER);
        assertEquals("November 2026", text(R.id.text_view_month));
        // Only the day-25 seed falls in the earlier month, because the other seed's date text was
        // moved.
        assertEquals(List.of(25), dots(calendar, Calendar.NOVEMBER));
        showMonth(calendar, Calendar.DECEMBER);
        assertEquals("December 2026", text(R.id.text_view_month));
        assertEquals(List.of(3, 10, 31), dots(calendar, Calendar.DECEMBER));   // the 31st from November

        // The first tap only sets the start and changes the prompt; the second tap completes the
        // range, closes the panel and filters the list.
        tapDay(calendar, 1);
        assertEquals("01 Dec 2026", main.dateStart);
        assertEquals("Select an end date", text(R.id.text_view_instruction));
        tapDay(calendar, 5);
        assertTrue(driver.waitUntil(() -> panel.getVisibility() == View.GONE, 10000));
        // A range from the 1st to the 5th keeps only the record on the 3rd.
        assertEquals(1, refuels.getAdapter().getItemCount());
        assertTrue(row(refuels, 0).startsWith("03 Dec 2026 | 10:30 AM | RM 50.00"));
        filter(main);   // a range across months
        showMonth(calendar, Calendar.NOVEMBER);
        tapDay(calendar, 25);
        showMonth(calendar, Calendar.DECEMBER);
        tapDay(calendar, 5);
        assertTrue(driver.waitUntil(() -> panel.getVisibility() == View.GONE, 10000));
        // The range from the 25th across to the 5th keeps the day-25 seed and the record on the
        // 3rd, and here the earlier one comes first.
        assertEquals(2, refuels.getAdapter().getItemCount());
        assertEquals(S25, row(refuels, 0));

        main.tabLayout.getTabAt(1).select(); // its own dots; the end tapped before the start
        filter(main);
        // Each tab's calendar carries its own dots: reports have none in the earlier month and two
        // in the later one.
        assertEquals(List.of(), dots(calendar, Calendar.NOVEMBER));
        assertEquals(List.of(3, 10), dots(calendar, Calendar.DECEMBER));
        // Tapping 12 and then 8 still gives the range 8 to 12, which keeps only the report on the
        // 10th.
        tapDay(calendar, 12);
        tapDay(calendar, 8);
        assertEquals(REPORT_2, row(shown(main, 1, 1), 0));
    }

    @Test
    public void recreatedMainScreenFiltersTheListItShows() {
        shown(signIn("driver", "driver123"), 0, 2);
        MainActivity turned = (MainActivity) driver.recreate();   // as after a rotation
        // The recreated activity owns new fragments, so the wait below shows that the filter
        // reaches the list that is shown now.
        RecyclerView refuels = shown(turned, 0, 2);
        filter(turned);
        CompactCalendarView calendar = driver.view(R.id.calendarView);
        tapDay(calendar, 1);
        tapDay(calendar, 5);
        assertTrue(driver.waitUntil(() -> refuels.getAdapter().getItemCount() == 1, 10000));
    }

    @Test
    public void emptyServerListShowsEmptyViewsAndAnErrorOrNoServerShowsTheStore() {
        // This refuel is stored under vehicle 201, so it appears only while that vehicle is
        // selected.
        new RefuelDatabase(driver.app, "201").addRefuel(stored("s7", 7));
        SharedPreference.storeString(driver.app, "102", "vehicle_id", null); // a vehicle with no records
        MainActivity main = signIn("driver", "driver123");
        // The server has no records for vehicle 102, so both tabs end in their empty views.
        assertEmpty(main.refuelFragment);
        assertEmpty(main.reportFragment);

        SharedPreference.storeString(driver.app, "201", "vehicle_id", null); // not this driver's
        // The server refuses vehicle 201, so the refuel tab falls back to the store and a toast
        // reports the refusal; no reports are stored, so that tab stays empty.
        MainActivity refused = (MainActivity) driver.launch(MainActivity.class).top();
        assertEquals(S7, row(shown(refused, 0, 1), 0));
        assertEquals("Vehicle not found", ShadowToast.getTextOfLatestToast());
        assertEmpty(refused.reportFragment);

        // With the server stopped the fetch fails, and the stored record is shown again.
        server.stop();
        MainActivity offline = (MainActivity) driver.launch(MainActivity.class).top();
        assertEquals(S7, row(shown(offline, 0, 1), 0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"));
    }

    @Test
    public void addressGeocoderPrefersTheCacheElseJoinsTheHostsAddressAndCachesIt() {
        AddressGeocoder geocoder = new AddressGeocoder();
        List<String> got = new ArrayList<>();
        // The list is read straight after these calls without waiting, so under this shadow each
        // callback runs before get returns.
        geocoder.get(got::add, 3.1590, 101.7130, driver.app);
        geocoder.get(got::add, 3.1560, 101.7400, driver.app); // a place with a single line
        // A multi-line address is joined with ", ", while a single-line one is used as it is.
        assertEquals(List.of("Jalan Ampang, 50450 Kuala Lumpur", "Jalan Ampang Hilir"), got);
        assertEquals("Jalan Ampang, 50450 Kuala Lumpur", geocoder.getCache(3.1590, 101.7130, driver.app));
        // Overwriting the cached entry changes what the next lookup returns, which shows the cache
        // is checked before the geocoder.
        geocoder.storeCache(3.1590, 101.7130, "Menara Alvirix", driver.app);
        geocoder.get(got::add, 3.1590, 101.7130, driver.app);
        assertEquals("Menara Alvirix", got.get(2));
    }

    /**
     * Builds a November seed for the given day with a fixed time, cost and place and no receipt; a
     * created time of 01:00 UTC is 9:00 AM in the zone set before each test, matching the rows
     * expected.
     */
    private static Refuel stored(String id, int day) {
        return new Refuel(id, String.format("%02d Nov 2026", day), "9:00 AM", "Jalan Duta", 45.5, "20.00",
                "11000", "RON95", 3.1619, 101.6178, null, String.format("2026-11-%02d 01:00:00", day));
    }

    /**
     * Waits until the tab's adapter holds exactly count items and at least one row is laid out, so
     * callers can read child views; the test fails after ten seconds.
     */
    private RecyclerView shown(MainActivity main, int tab, int count) {
        RecyclerView list = (tab == 0 ? main.refuelFragment : main.reportFragment).getView()
                .findViewById(R.id.recyclerView);
        assertTrue(driver.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && list.getChildCount() > 0, 10000));
        return list;
    }

    /**
     * Passes once the empty view shows while both the list and the progress bar are gone, meaning
     * loading ended with nothing to show.
     */
    private void assertEmpty(Fragment tab) {
        View root = tab.getView();
        assertTrue(driver.waitUntil(() -> root.findViewById(R.id.view_empty).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, root.findViewById(R.id.view_list).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.progressBar).getVisibility());
    }

    /**
     * Fires the toolbar's filter item as a menu tap would, then lets the UI settle; each call
     * toggles the calendar panel.
     */
    private void filter(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_filter, 0);
        driver.settle(100);
    }

    /** Scrolls the calendar a month at a time, as a swipe does, to the month of 2026. */
    private void showMonth(CompactCalendarView calendar, int month) {
        Calendar shown = new GregorianCalendar();
        // The bound of 1200 only matters if scrolling never reaches the target month.
        for (int i = 0; i < 1200; i++) {
            shown.setTime(calendar.getFirstDayOfCurrentMonth());
            // diff counts the months from the shown month to the target, with MONTH counted from
            // 0: showing October of the year before with December as the target gives 12 + 11 - 9
            // = 14 scrolls to the right.
            int diff = (2026 - shown.get(Calendar.YEAR)) * 12 + month - shown.get(Calendar.MONTH);
            if (diff > 0) {
                calendar.scrollRight();
            } else if (diff < 0) {
                calendar.scrollLeft();
            } else {
                break;
            }
        }
        driver.settle(100);
    }

    /** The days of the month of 2026 that carry a dot. */
    private static List<Integer> dots(CompactCalendarView calendar, int month) {
        List<Integer> days = new ArrayList<>();
        // Each event's time is converted to a day of the month in the default zone.
        for (Event event : calendar.getEventsForMonth(new GregorianCalendar(2026, month, 1).getTime())) {
            Calendar day = new GregorianCalendar();
            day.setTimeInMillis(event.getTimeInMillis());
            days.add(day.get(Calendar.DAY_OF_MONTH));
        }
        // Sorting makes the result independent of the order in which the widget keeps its events.
        days.sort(null);
        return days;
    }

    /** Touches the day of the shown month: weeks from Monday, under a row of day names. */
    private void tapDay(CompactCalendarView calendar, int day) {
        assertTrue(calendar.getWidth() > 0); // laid out; drawing sets the cell offsets
        int width = calendar.getWidth() / 7, height = calendar.getHeightPerDay();
        // Drawing once into an offscreen bitmap the size of the widget runs its layout of the
        // cells before the touch is sent.
        calendar.draw(new Canvas(Bitmap.createBitmap(width * 7, calendar.getHeight(), Bitmap.Config.ARGB_8888)));
        Calendar first = new GregorianCalendar();
        first.setTime(calendar.getFirstDayOfCurrentMonth());
        // The offset turns DAY_OF_WEEK (Sunday 1 to Saturday 7) into a Monday-based column, so
        // Monday gives 0 and Sunday gives 6; if the month starts on a Wednesday (4), the 5th is
        // cell 4 + 2 = 6, the last cell of the first week.
        int cell = day - 1 + (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // This is the centre of the cell, and the extra row skips the day names at the top.
        float x = (cell % 7 + 0.5f) * width, y = (cell / 7 + 1.5f) * height;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, read as a tap.
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        driver.settle(100);
    }

    private void assertMapAt(String point) {
        // The screen text expected for a map: the camera on the point at zoom 15, gestures off and
        // one untitled marker there.
        assertShows("Camera: " + point + "  zoom 15.0\nGestures off\nMarkers:\n\u2022 (no title) at " + point);
    }

    private void assertShows(String text) {
        // Polls the screen text for up to five seconds and puts the whole screen in the failure
        // message.
        assertTrue(driver.screen(), driver.waitUntil(() -> driver.screen().contains(text), 5000));
    }

    /** The one picture is loaded from the server's file (64 px square). */
    private void assertPhotoLoaded() {
        RecyclerView photos = driver.view(R.id.recyclerView);
        assertEquals(1, photos.getAdapter().getItemCount());
        ImageView image = photos.getChildAt(0).findViewById(R.id.image_view_photo);
        // Waits for a bitmap 64 pixels wide, not just any drawable, so the check passes only once
        // the picture from the server has been set.
        assertTrue(driver.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64, 10000));
    }

    private String text(int id) {
        return ((TextView) driver.view(id)).getText().toString();
    }

    /** The texts a list row shows, joined by " | ". */
    private static String row(RecyclerView list, int i) {
        List<String> out = new ArrayList<>();
        texts(list.getChildAt(i), out);
        return String.join(" | ", out);
    }

    /**
     * Walks depth first, so texts come in layout order; a hidden TextView is skipped, while a
     * hidden group is still walked.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
