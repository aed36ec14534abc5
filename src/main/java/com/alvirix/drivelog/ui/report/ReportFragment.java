/*
 * Shows the current vehicle's reports in a list with the newest at the top, and lets the user add
 * new reports. onCreateView opens a ReportDatabase for the vehicle, builds the views in initUI and
 * then asks the inherited getReportList for data. Its callback pushes each report to the front of
 * the shared reports list, saves fresh reports to the database and rebuilds the adapter. Adding a
 * report starts AddReportActivity from the host activity. The result comes back as an
 * ActivityResultBus event, which the fragment listens for only between onStart and onStop; it is
 * then parsed from JSON, shown at the top and saved.
 */
package com.alvirix.drivelog.ui.report;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvirix.drivelog.R;
import com.alvirix.drivelog.adapter.ReportAdapter;
import com.alvirix.drivelog.api.ApiUtils;
import com.alvirix.drivelog.model.Report;
import com.alvirix.drivelog.ui.MainActivity;
import com.alvirix.drivelog.ui.presenter.RecordPresenter;
import com.alvirix.drivelog.utils.ActivityResultBus;
import com.alvirix.drivelog.utils.ActivityResultEvent;
import com.alvirix.drivelog.utils.Constant;
import com.alvirix.drivelog.utils.ReportDatabase;
import com.alvirix.drivelog.utils.UriDeserializer;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ReportFragment extends RecordPresenter {

    private CoordinatorLayout layoutList;
    private LinearLayout layoutEmpty;
    private Button btnAdd;
    private FloatingActionButton floatingActionButton;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ReportAdapter reportAdapter;
    /**
     * Backs the adapter with the newest report at index 0. The API callbacks trim it to 30 entries
     * by dropping from the end, onActivityResult adds without trimming, and onResume may replace
     * it with the activity's own list object.
     */
    private List<Report> reports;
    private MainActivity activity;
    private ReportDatabase reportDatabase;

    public ReportFragment() {
    }

    /**
     * Puts the section number in the fragment's arguments bundle, which Android keeps when it
     * re-creates the fragment.
     */
    public static ReportFragment newInstance(int sectionNumber) {
        ReportFragment fragment = new ReportFragment();

        Bundle args = new Bundle();
        args.putInt("",sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_report, container, false);

        // The cast requires the host to be MainActivity. The reference is kept for the vehicle id,
        // the adapters, the calendar and launching AddReportActivity.
        activity = (MainActivity) getActivity();
        reportDatabase = new ReportDatabase(activity, activity.restoreVehicleId());
        // initUI must run before getReportList, because the callbacks write into reports and
        // recyclerView, and initUI creates both.
        initUI(rootView);
        getReportList();

        return rootView;
    }

    private void initUI(View rootView) {

        // The empty-state button and the floating button start the same add flow.
        btnAdd = rootView.findViewById(R.id.button_add_report);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addReportRecord();
            }
        });

        floatingActionButton = rootView.findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addReportRecord();
            }
        });

        layoutEmpty = rootView.findViewById(R.id.view_empty);
        layoutList = rootView.findViewById(R.id.view_list);

        progressBar = rootView.findViewById(R.id.progressBar);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        reports = new ArrayList<>();

    }

    /**
     * Starts the screen from the activity, not the fragment, so the result arrives at MainActivity
     * under REPORT_CODE. It reaches this fragment through the ActivityResultBus subscriber below.
     */
    private void addReportRecord() {
        Intent intent = new Intent(activity, AddReportActivity.class);
        activity.startActivityForResult(intent, MainActivity.REPORT_CODE);
    }

    private void getReportList() {

        ApiUtils.ReportListCallback reportListCallback = new ApiUtils.ReportListCallback() {

            @Override
            public void onSuccess(List<Report> reportsApi) {

                // Each API report is pushed to the front and saved. Once the list has more than 30
                // entries the last one is dropped: with 30 shown, a 31st lands at index 0 and the
                // entry at index 30 goes.
                for (Report report : reportsApi) {
                    reports.add(0, report);
                    reportDatabase.addReport(report);
                    Log.d("Report SQL", "store " + report.getId());

                    if (reports.size() > 30) {
                        reports.remove(reports.size() - 1);
                    }
                }
                reportAdapter = new ReportAdapter(reports, activity);
                recyclerView.setAdapter(reportAdapter);

                // The empty view or the list is chosen from the size of the API list, not from
                // reports.
                showHideList(reportsApi.size(), layoutList, layoutEmpty, progressBar);

            }

            @Override
            public void onUpdate(List<Report> newReport, List<Report> reportsStorage) {

                // Stored reports go in first and are not saved again. New reports follow, so they
                // end up at the front, and each is also written to the database. For example,
                // stored A, B then new C gives C, B, A.
                for (Report report : reportsStorage) {
                    reports.add(0, report);
                    if (reports.size() > 30) {
                        reports.remove(reports.size() - 1);
                    }
                }
                for (Report report : newReport) {
                    reports.add(0, report);
                    reportDatabase.addReport(report);
                    Log.d("Report SQL", "store new report " + report.getId());
                    if (reports.size() > 30) {
                        reports.remove(reports.size() - 1);
                    }
                }

                reportAdapter = new ReportAdapter(reports, activity);
                recyclerView.setAdapter(reportAdapter);

                showHideList(reports.size(), layoutList, layoutEmpty, progressBar);

            }

            @Override
            public void onStorage(List<Report> reportsStorage) {

                // A null storage list counts as empty and shows the empty view.
                if (reportsStorage != null) {

                    // The views are switched before the list is filled, using the size of the
                    // stored list.
                    showHideList(reportsStorage.size(), layoutList, layoutEmpty, progressBar);

                    for (Report report : reportsStorage) {
                        reports.add(0, report);
                        if (reports.size() > 30) {
                            reports.remove(reports.size() - 1);
                        }
                    }

                    reportAdapter = new ReportAdapter(reports, activity);
                    recyclerView.setAdapter(reportAdapter);

                } else {

                    showHideList(0, layoutList, layoutEmpty, progressBar);

                }

            }

        };

        getReportList(activity, reportListCallback);

    }

    @Override
    public void onResume() {
        super.onResume();

        // If MainActivity already holds reports, its list object replaces this fragment's list, so
        // later additions here also show in activity.reports. The calendar collapses only in that
        // case.
        if (activity.reports.size() != 0 ) {
            reports = activity.reports;
            reportAdapter = new ReportAdapter(reports, activity);
            recyclerView.setAdapter(reportAdapter);

            activity.collapseCalendar();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Otto delivers events only to registered subscribers, so results posted while the
        // fragment is stopped are not seen here.
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only REPORT_CODE results that carry data; any result code is accepted.
        if (requestCode == MainActivity.REPORT_CODE && data != null) {

            String reportJson = data.getStringExtra(Constant.REPORT_OBJ);
            // Any Uri values inside the report JSON are read through UriDeserializer.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Uri.class, new UriDeserializer()).create();

            Report report = gson.fromJson(reportJson, Report.class);
            // Date and time both come from createdAt; the false flag gives the date and true gives
            // the time.
            report.setDate(activity.getTimeUTC(report.getCreatedAt(), false));
            report.setTime(activity.getTimeUTC(report.getCreatedAt(), true));
            // Index 0 puts the new report on top. A count of 1 is enough to switch from the empty
            // view to the list.
            reports.add(0, report);
            reportAdapter = new ReportAdapter(reports, activity);
            recyclerView.setAdapter(reportAdapter);
            showHideList(1, layoutList, layoutEmpty, progressBar);

            // Saved after it is shown, into the database of the vehicle chosen when the view was
            // created.
            reportDatabase.addReport(report);
        }
    }

    /**
     * Turns each bus event back into an onActivityResult call, so both paths share one handler.
     */
    private Object mActivityResultSubscriber = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            int requestCode = event.getRequestCode();
            int resultCode = event.getResultCode();
            Intent data = event.getData();
            onActivityResult(requestCode, resultCode, data);
        }
    };
}
