package com.alvirix.drivelog.ui.presenter;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;
import com.alvirix.drivelog.R;
import com.alvirix.drivelog.model.Refuel;
import com.alvirix.drivelog.model.Report;
import com.alvirix.drivelog.utils.RefuelDatabase;
import com.alvirix.drivelog.utils.ReportDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * MainActivity presenter for presenting the data to the views
 * (MainActivity).
 */
public class MainActivityPresenter extends DataPresenter {

  // UI binding
  public LinearLayout viewCalendar, viewHeader;
  public Toolbar toolbar;
  public TabLayout tabLayout;
  public Fragment refuelFragment, reportFragment;
  public TextView tvInstruction;
  public View line;

  // Date for start and end
  public String dateStart = null, dateEnd = null;

  // Data for storing data of the refuel and report
  public RefuelDatabase refuelDatabase;
  public ReportDatabase reportDatabase;
  public List<Refuel> refuels;
  public List<Report> reports;

  // Specify the calendar used to set events based on the data
  // existing indicator
  private Calendar currentCalender = Calendar.getInstance(
      Locale.getDefault());

  /**
   * Filter records by range date.
   *
   * @param positionTab the title tab
   * @param dateFormat the date format
   * @param dateClicked the date clicked
   */
  public void filterByRange(int positionTab, SimpleDateFormat dateFormat, Date dateClicked) {
    // The first tap stores the start date. The second tap sets the end date, loads the range and
    // then resets, so taps alternate between start and end.
    if (dateStart == null) {
      dateStart = dateFormat.format(dateClicked);

      // Change visibility for instruction
      tvInstruction.setVisibility(View.VISIBLE);
      line.setVisibility(View.VISIBLE);
      tvInstruction.setText(R.string.calendar_end);

      // Clear the array before re-set
      refuels.clear();
      reports.clear();
    } else {
      dateEnd = dateFormat.format(dateClicked);

      // Change visibility for instruction
      tvInstruction.setVisibility(View.GONE);
      line.setVisibility(View.GONE);

      // Get the start and end dates, which may lie in different months
      Date startDate = dateClicked, endDate = dateClicked;
      try {
        startDate = dateFormat.parse(dateStart);
        endDate = dateFormat.parse(dateEnd);
      } catch (ParseException e) {
        e.printStackTrace();
      }

      // The range is loaded in ascending order whichever date was tapped first. For example, start
      // 20 Mar and end 5 Mar loads 5 to 20 Mar.
      if (endDate.after(startDate) || endDate.equals(startDate)) {
        getRecordsFromSQL(startDate, endDate, positionTab, dateFormat);
      } else if (endDate.before(startDate)) {
        getRecordsFromSQL(endDate, startDate, positionTab, dateFormat);
      }

      // Refresh list
      if (positionTab == 0) {
        // onResume is called directly to make the fragment re-read the shared lists.
        refuelFragment.onResume();
      } else if (positionTab == 1) {
        reportFragment.onResume();
      }

      // Re-set back
      dateStart = null;
    }
  }

  /**
   * Collapse calendar.
   */
  public void collapseCalendar() {
    expandCollapse(viewCalendar, false);
    toolbar.getMenu().getItem(0).setIcon(R.drawable.icon_calendar);
  }

  /**
   * Get records of data from database based on the date.
   *
   * @param startDate the start date
   * @param endDate the end date
   * @param positionTab the title tab
   * @param dateFormat the stored date format
   */
  private void getRecordsFromSQL(Date startDate, Date endDate, int positionTab,
      SimpleDateFormat dateFormat) {
    Calendar day = Calendar.getInstance();
    for (day.setTime(startDate); !day.getTime().after(endDate); day.add(Calendar.DAY_OF_MONTH, 1)) {
      // Each day is written in the stored "dd MMM yyyy" form, for example "07 Mar 2020".
      String date = dateFormat.format(day.getTime());

      if (positionTab == 0) {
        // A new database helper is opened for every day in the range.
        RefuelDatabase refuelDatabase = new RefuelDatabase(this, restoreVehicleId());
        List<Refuel> tempList = refuelDatabase.getRefuelListByDate(date);
        refuels.addAll(tempList);
      } else if (positionTab == 1) {
        ReportDatabase reportDatabase = new ReportDatabase(this, restoreVehicleId());
        List<Report> tempList = reportDatabase.getReportListByDate(date);
        reports.addAll(tempList);
      }
    }
  }

  /**
   * Gets events from SQLite database.
   *
   * @param date the date
   * @param positionTab the title tab
   * @param compactCalendarView the calendar that has event indicator
   */
  public void getEventsFromSQL(String date, int positionTab, CompactCalendarView compactCalendarView) {
    if (positionTab == 0) {
      // Get refuel events
      RefuelDatabase refuelDatabase = new RefuelDatabase(this, restoreVehicleId());
      List<Refuel> refuels = refuelDatabase.getRefuelListByDate(date);
      if (refuels != null) {
        for (Refuel refuel : refuels) {
          setCalendarEvents(refuel.getDate(), compactCalendarView);
        }
      }
    } else if (positionTab == 1) {
      // Get report events
      ReportDatabase reportDatabase = new ReportDatabase(this, restoreVehicleId());
      List<Report> reports = reportDatabase.getReportListByDate(date);
      if (reports != null) {
        for (Report report : reports) {
          setCalendarEvents(report.getDate(), compactCalendarView);
        }
      }
    }
  }

  /**
   * Sets calendar events based on data from database.
   *
   * @param date the date
   * @param compactCalendarView the calendar that has event indicator
   */
  private void setCalendarEvents(String date, CompactCalendarView compactCalendarView) {
    // Set the date conversion format.
    SimpleDateFormat convert = new SimpleDateFormat("dd MMM yyyy");

    // Cast the date string into Date.
    Date convertedDate = new Date();
    try {
      convertedDate = convert.parse(date);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    // Separate date, month, year
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    String dateS = simpleDateFormat.format(convertedDate);
    String[] dateSplit = dateS.split("-");
    String year = dateSplit[0];
    String month = dateSplit[1];
    String day = dateSplit[2];

    // Set calendar events
    addEvents(Integer.parseInt(day) - 1, Integer.parseInt(month) - 1,
        Integer.parseInt(year), compactCalendarView);
  }

  private void addEvents(int date, int month, int year,
      CompactCalendarView compactCalendarView) {
    // The calendar is shared between calls. The day is reset to the 1st so earlier events don't
    // shift the day, then the year and month are set, and the days are added within that month.
    currentCalender.set(Calendar.DAY_OF_MONTH, 1);
    currentCalender.set(Calendar.YEAR, year);
    currentCalender.set(Calendar.MONTH, month);
    currentCalender.add(Calendar.DAY_OF_MONTH, date);

    // The time of day comes from when currentCalender was created, not midnight.
    long milliTime = currentCalender.getTimeInMillis();
    // Add an event only if the day has none yet
    List<Event> events = compactCalendarView.getEvents(milliTime);
    // At most one dot is added per day, even when a day has several records.
    if (events.size() == 0) {
      compactCalendarView.addEvent(
          new Event(getResources().getColor(R.color.yellow), milliTime));
    }
  }

  /**
   * Expand or collapse the calendar view.
   *
   * @param v the view to animate
   * @param expand true to expand, false to collapse
   */
  public void expandCollapse(final LinearLayout v, boolean expand) {
    // Declare the animation that run after expand/collapse items.
    TranslateAnimation anim;

    if (expand) {
      // Expand the items start from top to bottom.
      anim = new TranslateAnimation(0f, 0f, -v.getHeight(),
          0f);
      v.setVisibility(View.VISIBLE);
      viewHeader.setBackgroundColor(getResources().getColor(R.color.white));
      tabLayout.setVisibility(View.GONE);
    } else {
      // Collapse the items start from bottom to top.
      anim = new TranslateAnimation(0f, 0f, 0f,
          -v.getHeight());
      Animation.AnimationListener collapselistener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          v.setVisibility(View.GONE);
          viewHeader.setBackgroundColor(getResources().getColor(R.color.transparent));
          tabLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
      };
      anim.setAnimationListener(collapselistener);
    }

    anim.setDuration(200);
    anim.setInterpolator(new AccelerateInterpolator(0.5f));
    v.startAnimation(anim);
  }

  /**
   * Sets tab item view and title for tab layout.
   *
   * @param title the title
   * @param icon drawable resource id for the icon
   * @return the view
   */
  public View setTabItem(String title, int icon) {
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The view is inflated with no parent, so layout parameters from the XML root are not applied.
    View tabItem = inflater.inflate(R.layout.custom_tab_layout, null);
    TextView tabTitle = tabItem.findViewById(R.id.text_view_tab_tittle);
    tabTitle.setText(title);
    ImageView image = tabItem.findViewById(R.id.iv_tab_icon);
    image.setImageDrawable(getResources().getDrawable(icon));
    return tabItem;
  }
}
