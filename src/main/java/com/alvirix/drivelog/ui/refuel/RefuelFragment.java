/*
 * Shows a vehicle's refuel records as a newest-first list capped at thirty entries. The list is
 * filled from a callback that can deliver fetched records, stored records or both, and fetched
 * records are saved into a RefuelDatabase scoped to the vehicle. Addresses are resolved
 * asynchronously for each record and written back to both the list and the database. Adding a
 * record starts an activity on the host MainActivity, whose result comes back through a bus
 * subscription held between onStart and onStop. The returned record is geocoded before it is shown
 * and stored.
 */
package com.alvirix.drivelog.ui.refuel;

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
import com.alvirix.drivelog.adapter.RefuelAdapter;
import com.alvirix.drivelog.api.ApiUtils;
import com.alvirix.drivelog.model.Refuel;
import com.alvirix.drivelog.ui.MainActivity;
import com.alvirix.drivelog.ui.presenter.RecordPresenter;
import com.alvirix.drivelog.utils.ActivityResultBus;
import com.alvirix.drivelog.utils.ActivityResultEvent;
import com.alvirix.drivelog.utils.RefuelDatabase;
import com.alvirix.drivelog.utils.UriDeserializer;
import com.alvirix.drivelog.utils.location.Address;
import com.alvirix.drivelog.utils.location.AddressGeocoder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Refuel Fragment. This fragment is responsible for showing the refuel list and it also
 * shows button to add refuel record.
 */

public class RefuelFragment extends RecordPresenter {

    /**
     * Backing list for the adapter, newest first; the load callbacks trim it to thirty items, and
     * onResume may replace it outright with the host activity's list.
     */
    private List<Refuel> refuels;
    private RefuelAdapter refuelAdapter;
    /**
     * Cached in onCreateView; the cast requires the fragment to be hosted by MainActivity.
     */
    private MainActivity activity;
    private RefuelDatabase refuelDatabase;

    private LinearLayout layoutEmpty;
    private CoordinatorLayout layoutList;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private FloatingActionButton floatingActionButton;
    private Button btnAdd;

    /**
     * Factory that creates the fragment with the section number placed in its arguments bundle.
     */
    public static RefuelFragment newInstance(int sectionNumber) {
        RefuelFragment fragment = new RefuelFragment();
        Bundle args = new Bundle();
        args.putInt("", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_refuel, container, false);
        activity = (MainActivity) getActivity();
        // The database is scoped to the vehicle id restored by the host activity, so the activity
        // must be attached before this line runs.
        refuelDatabase = new RefuelDatabase(activity, activity.restoreVehicleId());
        // initUI must run before the load, because it creates the refuels list and the recycler
        // view that the callbacks write into.
        initUI(rootView);
        getRefuelList();
        return rootView;
    }

    private void initUI(View rootView) {
        btnAdd = rootView.findViewById(R.id.button_add_refuel);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRefuelRecord();
            }
        });
        floatingActionButton = rootView.findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRefuelRecord();
            }
        });
        layoutEmpty = rootView.findViewById(R.id.view_empty);
        layoutList = rootView.findViewById(R.id.view_list);
        progressBar = rootView.findViewById(R.id.progressBar);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        refuels = new ArrayList<>();
    }

    /**
     * Add refuel button listener. This will redirect user to AddRefuelActivity
     */
    private void addRefuelRecord() {
        Intent intent = new Intent(activity, AddRefuelActivity.class);
        // Started from the activity rather than the fragment, so the result is delivered to
        // MainActivity and reaches onActivityResult here only through the bus subscriber below.
        activity.startActivityForResult(intent, MainActivity.REFUEL_CODE);
    }

    /**
     * Subscribe to bus's events
     */
    private Object mActivityResultSubscriber = new Object() {
        // The Otto bus finds this method by its @Subscribe annotation and calls it reflectively;
        // it forwards each ActivityResultEvent to onActivityResult as if the result had been
        // delivered directly.
        @SuppressWarnings("unused")
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            int requestCode = event.getRequestCode();
            int resultCode = event.getResultCode();
            Intent data = event.getData();
            onActivityResult(requestCode, resultCode, data);
        }
    };

    /**
     * Get refuel list from API class and show it on recycler view.
     */
    private void getRefuelList() {
        // Only onSuccess and the fetched list in onUpdate write to the database; records that come
        // from storage are only displayed.
        ApiUtils.RefuelListCallback refuelListCallback = new ApiUtils.RefuelListCallback() {
            @Override
            public void onSuccess(List<Refuel> refuelsApi) {
                // Each record is inserted at index 0, so the last one received ends up on top.
                // With 35 incoming records, the 31st insert makes the size 31 and the bottom item
                // is dropped, leaving the last 30 received; all 35 are still stored.
                for (Refuel refuel : refuelsApi) {
                    refuels.add(0, refuel);
                    refuelDatabase.addRefuel(refuel);
                    Log.d("Refuel SQL", "store " + refuel.getId());
                    if (refuels.size() > 30) {
                        refuels.remove(refuels.size() - 1);
                    }
                }
                // A new adapter over the same list replaces any earlier adapter instead of
                // notifying it.
                refuelAdapter = new RefuelAdapter(refuels, activity);
                recyclerView.setAdapter(refuelAdapter);
                // Only records still in the list are geocoded; records trimmed off stay stored
                // without an address.
                getLocation(refuels);
                // showHideList is given the number of fetched records.
                showHideList(refuelsApi.size(), layoutList, layoutEmpty, progressBar);
            }

            @Override
            public void onUpdate(List<Refuel> newRefuels, List<Refuel> refuelsStorage) {
                // Stored records go in first and fetched ones after, so fetched records sit above
                // stored ones, and the thirty-item cap applies across both loops together.
                for (Refuel refuel : refuelsStorage) {
                    refuels.add(0, refuel);
                    if (refuels.size() > 30) {
                        refuels.remove(refuels.size() - 1);
                    }
                }
                for (Refuel refuel : newRefuels) {
                    refuels.add(0, refuel);
                    refuelDatabase.addRefuel(refuel);
                    Log.d("Refuel SQL", "store new refuel " + refuel.getId());
                    if (refuels.size() > 30) {
                        refuels.remove(refuels.size() - 1);
                    }
                }
                refuelAdapter = new RefuelAdapter(refuels, activity);
                recyclerView.setAdapter(refuelAdapter);
                // Only the newly fetched records are geocoded here; stored records keep whatever
                // location they already carry.
                getLocation(newRefuels);
                showHideList(refuels.size(), layoutList, layoutEmpty, progressBar);
            }

            @Override
            public void onStorage(List<Refuel> refuelsStorage) {
                // A null storage list is handled like an empty one, so showHideList receives zero.
                if (refuelsStorage != null) {
                    // Called before the list is filled, with the full stored count even when some
                    // records will be trimmed by the cap.
                    showHideList(refuelsStorage.size(), layoutList, layoutEmpty, progressBar);
                    for (Refuel refuel : refuelsStorage) {
                        refuels.add(0, refuel);
                        if (refuels.size() > 30) {
                            refuels.remove(refuels.size() - 1);
                        }
                    }
                    refuelAdapter = new RefuelAdapter(refuels, activity);
                    recyclerView.setAdapter(refuelAdapter);
                } else {
                    showHideList(0, layoutList, layoutEmpty, progressBar);
                }
            }
        };
        getRefuelList(activity, refuelListCallback);
    }

    /**
     * Starts one AddressGeocoder request per record; each success sets that record's location,
     * refreshes the adapter and updates its stored row.
     */
    private void getLocation(List<Refuel> refuelsApi) {
        for (final Refuel refuel : refuelsApi) {
            Address.AddressCallback addressCallback = new Address.AddressCallback() {
                @Override
                public void onSuccess(String address) {
                    refuel.setLocation(address);
                    // Notifies whichever adapter is current when the address arrives, which may be
                    // a newer adapter than the one set when the request started.
                    refuelAdapter.notifyDataSetChanged();
                    refuelDatabase.updateRefuel(refuel);
                    Log.d("Refuel SQL", "update " + refuel.getId());
                }
            };
            AddressGeocoder addressGeocoder = new AddressGeocoder();
            addressGeocoder.get(addressCallback, refuel.getLatitude(), refuel.getLongitude(), activity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // check if refuels list at mainActivity isn't empty, then update refuels list
        if (activity.refuels.size() != 0) {
            // From here on the fragment and MainActivity share the same list object.
            refuels = activity.refuels;
            refuelAdapter = new RefuelAdapter(refuels, activity);
            recyclerView.setAdapter(refuelAdapter);
            activity.collapseCalendar();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because the subscriber is registered here and unregistered in onStop, results published
        // while the fragment is stopped are not handled by it.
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
        // when call from AddRefuelActivity, create refuel object, add refuel record into recycler view
        if (requestCode == MainActivity.REFUEL_CODE && data != null) {
            String refuelJson = data.getStringExtra("refuel");
            // Registers a deserializer for Uri values so Gson can rebuild Uri fields from the JSON
            // extra.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Uri.class, new UriDeserializer()).create();
            final Refuel refuel = gson.fromJson(refuelJson, Refuel.class);
            // Date and time are both derived from trackedAt, and the boolean argument selects
            // which form getTimeUTC returns.
            refuel.setDate(activity.getTimeUTC(refuel.getTrackedAt(), false));
            refuel.setTime(activity.getTimeUTC(refuel.getTrackedAt(), true));
            Address.AddressCallback addressCallback = new Address.AddressCallback() {
                @Override
                public void onSuccess(String address) {
                    refuel.setLocation(address);
                    // The new record is shown and saved only after geocoding succeeds, and this
                    // insert does not apply the thirty-item cap.
                    refuels.add(0, refuel);
                    refuelAdapter = new RefuelAdapter(refuels, activity);
                    recyclerView.setAdapter(refuelAdapter);
                    showHideList(refuels.size(), layoutList, layoutEmpty, progressBar);
                    refuelDatabase.addRefuel(refuel);
                }
            };
            AddressGeocoder addressGeocoder = new AddressGeocoder();
            addressGeocoder.get(addressCallback, refuel.getLatitude(), refuel.getLongitude(), activity);
        }
    }

}
