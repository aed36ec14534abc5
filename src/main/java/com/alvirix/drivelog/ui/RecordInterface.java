/*
 * Contract for loading refuel and report lists for a MainActivity through API callbacks, and for
 * switching between list, empty view and progress bar by item count.
 */
package com.alvirix.drivelog.ui;

import android.support.design.widget.CoordinatorLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.alvirix.drivelog.api.ApiUtils;

public interface RecordInterface {

    void getRefuelList(MainActivity activity, ApiUtils.RefuelListCallback refuelListCallback);

    void getReportList(MainActivity activity, ApiUtils.ReportListCallback reportListCallback);

    void showHideList(int size, CoordinatorLayout layoutList, LinearLayout layoutEmpty, ProgressBar progressBar);
}
