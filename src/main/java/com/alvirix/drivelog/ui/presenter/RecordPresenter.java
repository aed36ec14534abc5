/*
 * Fetches a vehicle's refuel and report lists from the server with Retrofit and reconciles them
 * with the local database kept for that vehicle. The result goes to the caller through one of
 * three callbacks. Both fetch methods follow the same path. They read the stored vehicle id,
 * enqueue an asynchronous call with the user token, and on success compare server items against
 * stored items by id. New items go to onUpdate together with the stored list. If nothing is new,
 * the stored list goes to onStorage. If the store is empty, the whole server list goes to
 * onSuccess. An HTTP error or a network failure falls back to onStorage with whatever is stored.
 */
package com.alvirix.drivelog.ui.presenter;

import android.support.design.widget.CoordinatorLayout;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.alvirix.drivelog.R;
import com.alvirix.drivelog.api.ApiClient;
import com.alvirix.drivelog.api.ApiInterface;
import com.alvirix.drivelog.api.ApiUtils;
import com.alvirix.drivelog.model.Refuel;
import com.alvirix.drivelog.model.Report;
import com.alvirix.drivelog.ui.BaseFragment;
import com.alvirix.drivelog.ui.MainActivity;
import com.alvirix.drivelog.ui.RecordInterface;
import com.alvirix.drivelog.utils.RefuelDatabase;
import com.alvirix.drivelog.utils.ReportDatabase;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The getString calls for error text come from the BaseFragment this extends; the vehicle id,
 * token, time formatting and error display all come from the MainActivity argument.
 */
public class RecordPresenter extends BaseFragment implements RecordInterface {
    /**
     * Each branch below ends in exactly one callback, so callers can finish their loading state in
     * any of onSuccess, onUpdate or onStorage.
     */
    @Override
    public void getRefuelList(final MainActivity activity, final ApiUtils.RefuelListCallback refuelListCallback) {
        String vehicleId = activity.restoreVehicleId();

        // Without a vehicle id there is no query to send and no database to open, so the error is
        // shown and onStorage(null) is sent; callers must treat null as "no data".
        if (vehicleId == null)
        {
            activity.showError(activity.lParent, getString(R.string.error_vehicle_id));
            refuelListCallback.onStorage(null);
            return;
        }

        final ApiInterface apiService = ApiClient.getClient(activity).create(ApiInterface.class);
        // Opened per vehicle id and captured as final so the asynchronous callback can read it
        // when the response arrives.
        final RefuelDatabase refuelDatabase = new RefuelDatabase(activity, vehicleId);
        Call<List<Refuel>> call = apiService.getRefuelList(activity.getUserToken(), vehicleId);
        call.enqueue(new Callback<List<Refuel>>() {
            @Override
            public void onResponse(Call<List<Refuel>> call, Response<List<Refuel>> response) {
                if (response.isSuccessful()) {
                    List<Refuel> refuels = response.body();

                    // An empty server list ends in onStorage(null) without reading the local
                    // database, even if it holds rows.
                    if (refuels.size() != 0)
                    {
                        List<Refuel> storedRefuels = refuelDatabase.getRefuelList();
                        // A non-empty store means earlier data exists, so only the server items
                        // missing from it are picked out.
                        if (storedRefuels.size() != 0)
                        {
                            List<Refuel> newRefuel = new ArrayList<>();
                            // Example: server ids A, B, C against stored A, B gives newRefuel =
                            // [C], then onUpdate([C], [A, B]). Every server item scans the whole
                            // stored list, so cost grows as server count times stored count.
                            for (Refuel refuel : refuels) {
                                Log.d("Refuel SQL", "check refuel in sql " + refuel.getId());

                                if (!checkinRefuelDatabase(refuel.getId(), storedRefuels)) {
                                    newRefuel.add(refuel);
                                    Log.d("Refuel SQL", "add new refuel to temp list " + refuel.getId());
                                }
                            }

                            if (newRefuel.size() != 0) {
                                for (Refuel refuel : newRefuel) {
                                    // The date (false) and time (true) strings are derived only
                                    // for items coming from the server; stored items are passed on
                                    // exactly as the database returned them.
                                    refuel.setDate(activity.getTimeUTC(refuel.getTrackedAt(), false));
                                    refuel.setTime(activity.getTimeUTC(refuel.getTrackedAt(), true));
                                }
                                // This method never writes to the database; persisting or merging
                                // the new items is left to the onUpdate handler.
                                refuelListCallback.onUpdate(newRefuel, storedRefuels);
                            }
                            else {
                                Log.d("Refuel SQL", "no new data, load from sql");
                                // Every server id is already stored, so the stored list is
                                // returned; stored items the server no longer lists are still
                                // included.
                                refuelListCallback.onStorage(storedRefuels);
                            }
                        }
                        else {
                            // First load with an empty store: every server item gets its date and
                            // time strings and the full list goes to onSuccess.
                            for (Refuel refuel : refuels) {
                                refuel.setDate(activity.getTimeUTC(refuel.getTrackedAt(), false));
                                refuel.setTime(activity.getTimeUTC(refuel.getTrackedAt(), true));
                            }
                            Log.d("Refuel SQL", "sql empty, load from api");
                            refuelListCallback.onSuccess(refuels);
                        }
                    }
                    else
                        refuelListCallback.onStorage(null);
                }
                else {
                    // Non-2xx response: ApiUtils reports it, then the stored list is returned,
                    // which may be empty.
                    ApiUtils.onResponseFailed(activity, response);
                    Log.d("Refuel SQL", "api failed, load from sql");
                    refuelListCallback.onStorage(refuelDatabase.getRefuelList());
                }
            }

            @Override
            public void onFailure(Call<List<Refuel>> call, Throwable t) {
                // Network or conversion failure takes the same fallback to the stored list as an
                // HTTP error.
                ApiUtils.onFailure(activity, t, "Refuel List API");
                Log.d("Refuel SQL", "api failed, load from sql");
                refuelListCallback.onStorage(refuelDatabase.getRefuelList());
            }
        });
    }

    /**
     * Returns true at the first stored refuel whose id equals id, using an exact, case-sensitive
     * String.equals; an empty list gives false, and id must not be null.
     */
    private boolean checkinRefuelDatabase (String id, List<Refuel> refuelStorage) {
        boolean state = false;
        for (Refuel refuel : refuelStorage) {
            if (id.equals(refuel.getId())) {
                state = true;
                break;
            }
            else
                state = false;
        }

        return state;
    }

    /**
     * Mirrors getRefuelList step for step with Report, ReportDatabase and createdAt in place of
     * trackedAt; a change to one flow usually needs the same change in the other.
     */
    @Override
    public void getReportList(final MainActivity activity, final ApiUtils.ReportListCallback reportListCallback) {
        String vehicleId = activity.restoreVehicleId();

        if (vehicleId == null)
        {
            activity.showError(activity.lParent, getString(R.string.error_vehicle_id));
            reportListCallback.onStorage(null);
            return;
        }

        final ApiInterface apiService = ApiClient.getClient(activity).create(ApiInterface.class);
        final ReportDatabase reportDatabase = new ReportDatabase(activity, vehicleId);
        Call<List<Report>> call = apiService.getReportList(activity.getUserToken(), vehicleId);
        call.enqueue(new Callback<List<Report>>() {
            @Override
            public void onResponse(Call<List<Report>> call, Response<List<Report>> response) {
                if (response.isSuccessful()) {
                    List<Report> reports = response.body();

                    // As with refuels, an empty server list ends in onStorage(null) without
                    // reading the stored reports.
                    if (reports.size() != 0)
                    {
                        List<Report> storedReports = reportDatabase.getReportList();
                        if (storedReports.size() != 0)
                        {
                            List<Report> newReport = new ArrayList<>();
                            for (Report report : reports) {
                                Log.d("Report SQL", "check report in sql " + report.getId());

                                if (!checkinReportDatabase(report.getId(), storedReports)) {
                                    newReport.add(report);
                                    Log.d("Report SQL", "add new report to temp list " + report.getId());
                                }
                            }

                            if (newReport.size() != 0) {
                                for (Report report : newReport) {
                                    // Only new server reports get date and time strings derived
                                    // from createdAt; stored reports are passed on unchanged.
                                    report.setDate(activity.getTimeUTC(report.getCreatedAt(), false));
                                    report.setTime(activity.getTimeUTC(report.getCreatedAt(), true));
                                }
                                reportListCallback.onUpdate(newReport, storedReports);
                            }
                            else {
                                Log.d("Report SQL", "no new data, load from sql");
                                reportListCallback.onStorage(storedReports);
                            }
                        }
                        else {
                            for (Report report : reports) {
                                report.setDate(activity.getTimeUTC(report.getCreatedAt(), false));
                                report.setTime(activity.getTimeUTC(report.getCreatedAt(), true));
                            }
                            Log.d("Report SQL", "sql empty, load from api");
                            reportListCallback.onSuccess(reports);
                        }
                    }
                    else
                        reportListCallback.onStorage(null);
                }
                else {
                    ApiUtils.onResponseFailed(activity, response);
                    Log.d("Report SQL", "api failed, load from sql");
                    reportListCallback.onStorage(reportDatabase.getReportList());
                }
            }

            @Override
            public void onFailure(Call<List<Report>> call, Throwable t) {
                ApiUtils.onFailure(activity, t, "Report List API");
                Log.d("Report SQL", "api failed, load from sql");
                reportListCallback.onStorage(reportDatabase.getReportList());
            }
        });
    }

    /**
     * Same exact-id linear search as checkinRefuelDatabase, over reports; an empty list gives
     * false.
     */
    private boolean checkinReportDatabase (String id, List<Report> reportStorage) {
        boolean state = false;
        for (Report report : reportStorage) {
            if (id.equals(report.getId())) {
                state = true;
                break;
            }
            else
                state = false;
        }

        return state;
    }

    /**
     * The progress bar is hidden in both branches, so call this only once loading has ended. A
     * size of 0 shows the empty layout, and any other value shows the list.
     */
    @Override
    public void showHideList(int size, CoordinatorLayout layoutList, LinearLayout layoutEmpty, ProgressBar progressBar) {
        if (size == 0) {
            layoutList.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
        else {
            layoutList.setVisibility(View.VISIBLE);
            layoutEmpty.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }
}
