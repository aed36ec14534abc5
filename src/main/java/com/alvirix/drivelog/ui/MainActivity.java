/*
 * Hosts the main screen: a toolbar showing the stored profile and vehicle plate, a collapsible
 * month calendar, and a two-tab pager for refuel and report lists. onCreate finds the views and
 * then wires the toolbar, calendar and pager, which all read fields set by initUI, so that order
 * must hold. The filter menu item and month scrolling both reload calendar events for the visible
 * tab through getEventsFromSQL, keyed by an abbreviated month and year string, and a day tap hands
 * the date to filterByRange. Results from other screens go to ActivityResultBus before a profile
 * result refreshes the plate and rebuilds the pager.
 */
package com.alvirix.drivelog.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.alvirix.drivelog.R;
import com.alvirix.drivelog.model.Device;
import com.alvirix.drivelog.model.Profile;
import com.alvirix.drivelog.ui.presenter.MainActivityPresenter;
import com.alvirix.drivelog.ui.profile.ProfileActivity;
import com.alvirix.drivelog.ui.refuel.RefuelFragment;
import com.alvirix.drivelog.ui.report.ReportFragment;
import com.alvirix.drivelog.utils.ActivityResultBus;
import com.alvirix.drivelog.utils.ActivityResultEvent;
import com.alvirix.drivelog.utils.RefuelDatabase;
import com.alvirix.drivelog.utils.ReportDatabase;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends MainActivityPresenter {

    private ImageView ivAvatar;
    private TextView tvFullName, tvPlate, tvMonth;
    private ViewPager viewPager;
    private CompactCalendarView calendar;


    /**
     * Request codes for startActivityForResult; only PROFILE_CODE is used here, both when the
     * toolbar opens ProfileActivity and when its result is matched in onActivityResult.
     */
    public static int REFUEL_CODE = 1;
    public static int REPORT_CODE = 2;
    public static int PROFILE_CODE = 3;

    public LinearLayout lParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);

        // initUI must run first, because setToolbar, setCalendar and setViewPager dereference the
        // views and fragments it assigns.
        initUI();
        setToolbar();
        setCalendar();
        setViewPager();
    }

    private void initUI() {
        lParent = findViewById(R.id.lParent);
        viewPager = findViewById(R.id.container);
        tabLayout = findViewById(R.id.tabs);
        tvFullName = findViewById(R.id.text_view_fullname);
        tvPlate = findViewById(R.id.text_view_plate);
        tvMonth = findViewById(R.id.text_view_month);
        tvInstruction = findViewById(R.id.text_view_instruction);
        ivAvatar = findViewById(R.id.iv_avatar_toolbar);
        calendar = findViewById(R.id.calendarView);
        viewCalendar = findViewById(R.id.view_calendar);
        viewHeader = findViewById(R.id.view_header);

        line = findViewById(R.id.view_line);

        // Both databases are bound to the vehicle id stored at creation time, and nothing in this
        // class rebinds them after a vehicle change.
        refuelDatabase = new RefuelDatabase(this, restoreVehicleId());
        reportDatabase = new ReportDatabase(this, restoreVehicleId());

        // These instances are returned by SectionsPagerAdapter, so the pager index and the
        // fragment's argument both use 0 for refuel and 1 for report; after a recreation the
        // adapter replaces them with the restored ones.
        refuelFragment = RefuelFragment.newInstance(0);
        reportFragment = ReportFragment.newInstance(1);

        refuels = new ArrayList<>();
        reports = new ArrayList<>();
    }

    private void setToolbar() {
        toolbar = findViewById(R.id.toolbar);

        // Tapping anywhere on the toolbar opens the profile screen, and its result comes back to
        // onActivityResult under PROFILE_CODE.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                startActivityForResult(intent, PROFILE_CODE);
            }
        });

        // An exception while restoring the profile or device stops the header fill where it
        // occurs, so a failure in restoreProfile also leaves the plate unset, but the menu wiring
        // after the catch still runs.
        try {

            Profile profile = restoreProfile();
            tvFullName.setText(profile.getFullName());

            // The avatar is loaded only when the profile has one; otherwise ivAvatar keeps
            // whatever the layout gives it.
            if (profile.getAvatar() != null) {
                Picasso.with(this)
                        .load(profile.getAvatar().getThumb())
                        .into(ivAvatar);
            }

            Device device = restoreDevice(restoreVehicleId());
            tvPlate.setText(device.getVehicleNumber());

        } catch (Exception e) {
            e.printStackTrace();
        }

        toolbar.inflateMenu(R.menu.menu_main);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.action_filter) {

                    // Events are cleared and reloaded for the month the calendar shows on every
                    // tap, whether the calendar is opening or closing, and for whichever tab is
                    // current.
                    calendar.removeAllEvents();

                    Date currentMonth = calendar.getFirstDayOfCurrentMonth();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM yyyy");
                    getEventsFromSQL(dateFormat.format(currentMonth), viewPager.getCurrentItem(), calendar);

                    // The calendar's visibility decides the direction: GONE means open it and
                    // switch to the highlighted icon, and any other state means close it.
                    if (viewCalendar.getVisibility() == View.GONE) {
                        item.setIcon(R.drawable.icon_calendar_click);

                        expandCollapse(viewCalendar, true);

                        // With no start date picked yet, the instruction line and divider appear
                        // asking for the first date of the range.
                        if (dateStart == null) {
                            tvInstruction.setVisibility(View.VISIBLE);
                            line.setVisibility(View.VISIBLE);
                            tvInstruction.setText(R.string.calendar_start);
                        }

                    } else {
                        item.setIcon(R.drawable.icon_calendar);

                        expandCollapse(viewCalendar, false);
                    }
                }

                return true;
            }
        });
    }

    private void setCalendar() {

        tvMonth.setText(getCurrentMonth());

        calendar.shouldDrawIndicatorsBelowSelectedDays(true);

        calendar.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {

                // The current pager index tells filterByRange which list the click applies to, 0
                // for refuels and 1 for reports, as the adapter orders them.
                int position = viewPager.getCurrentItem();

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

                filterByRange(position, dateFormat, dateClicked);
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                // The header shows the full month name, while the query key uses the same
                // abbreviated pattern as the filter menu, so both callers of getEventsFromSQL pass
                // the same kind of key.
                SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy");
                tvMonth.setText(month.format(firstDayOfNewMonth));

                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM yyyy");
                getEventsFromSQL(dateFormat.format(firstDayOfNewMonth), viewPager.getCurrentItem(), calendar);
            }
        });
    }

    private void setViewPager() {
        // A fresh adapter is built on every call, including the rebuild after a successful profile
        // result.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        if (viewPager != null) {
            viewPager.setAdapter(mSectionsPagerAdapter);
            // A limit of 2 keeps both tab fragments alive while the other tab is shown, so swiping
            // does not destroy and recreate them.
            viewPager.setOffscreenPageLimit(2);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Switching tabs closes an open calendar and resets the first toolbar menu
                    // item to the plain calendar icon, so the filter toggle starts collapsed on
                    // the new tab.
                    if (viewCalendar.getVisibility() == View.VISIBLE) {
                        expandCollapse(viewCalendar, false);
                        toolbar.getMenu().getItem(0).setIcon(R.drawable.icon_calendar);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }

        if (tabLayout != null) {
            // setupWithViewPager creates the tabs from the adapter, and getTabAt(0) and
            // getTabAt(1) in setCustomTab only exist after it.
            tabLayout.setupWithViewPager(viewPager);
            setCustomTab();
        }
    }

    private void setCustomTab() {
        tabLayout.getTabAt(0).setCustomView(setTabItem(getString(R.string.title_refuel), R.drawable.ic_refuel));
        tabLayout.getTabAt(1).setCustomView(setTabItem(getString(R.string.title_report), R.drawable.ic_report));
    }

    /**
     * Serves the two fragments built in initUI at positions 0 and 1; other positions yield null,
     * and getCount of 2 keeps the pager from asking for them.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return refuelFragment;
                case 1:
                    return reportFragment;
                default:
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation the pager hands back the restored fragments instead of calling
            // getItem, so the fields are pointed at the fragments it shows.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                refuelFragment = fragment;
            } else if (position == 1) {
                reportFragment = fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.title_refuel);
                case 1:
                    return getString(R.string.title_report);
            }
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is posted to the shared bus before any handling here, whatever its request
        // code or outcome.
        ActivityResultBus.getInstance().postQueue(
                new ActivityResultEvent(requestCode, resultCode, data));

        // Only a successful profile result is handled: the plate comes from the "vehicle_plate"
        // extra and the pager gets a new adapter, while name and avatar are not refreshed.
        if (resultCode == RESULT_OK) {
            if (requestCode == PROFILE_CODE) {
                tvPlate.setText(data.getStringExtra("vehicle_plate"));
                setViewPager();
            }
        }
    }

}
