package com.alvirix.drivelog.ui;

import android.support.design.widget.CoordinatorLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.alvirix.drivelog.api.ApiUtils;

/**
 * Contract for loading refuel and report lists on behalf of MainActivity and for switching between
 * list, empty view and progress.
 */
public interface RecordInterface {

    void getRefuelList(MainActivity context, ApiUtils.RefuelListCallback callback);

    void getReportList(MainActivity context, ApiUtils.ReportListCallback callback);

    void showHideList(int visibility, CoordinatorLayout coordinatorLayout, LinearLayout textView, ProgressBar progressBar);
}
