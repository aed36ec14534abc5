/*
 * Lists the user's stored vehicles in a RecyclerView and filters them from a toolbar search box.
 * onCreate sets up the toolbar and search menu, then reads the vehicle list from the DataPresenter
 * base. It then either attaches a SelectVehicleAdapter or shows the empty text. setupSearch then
 * connects the search view's typing and submit events to the adapter's filter. The adapter is
 * given this activity; no result is set in this class itself.
 */
package com.alvirix.drivelog.ui.profile;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.alvirix.drivelog.R;
import com.alvirix.drivelog.adapter.SelectVehicleAdapter;
import com.alvirix.drivelog.model.Device;
import com.alvirix.drivelog.ui.presenter.DataPresenter;

import java.util.List;

public class SelectVehicleActivity extends DataPresenter {
    /**
     * Stays null when no vehicle list is stored, which is why both search listeners check it
     * before filtering.
     */
    private SelectVehicleAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vehicle);

        initToolbar(getString(R.string.title_select_vehicle));
        navigationToolbar();
        // The menu has to be inflated before setupSearch looks up the action_search item.
        toolbar.inflateMenu(R.menu.menu_search);

        TextView tvEmpty = findViewById(R.id.tv_empty);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        List<Device> devices = restoreVehicleList();
        // Only a null list shows the empty text; a non-null empty list still gets an adapter and
        // hides it.
        if (devices != null)
        {
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);
            mAdapter = new SelectVehicleAdapter(devices, this);
            recyclerView.setAdapter(mAdapter);
            tvEmpty.setVisibility(View.GONE);
        }
        else
            tvEmpty.setVisibility(View.VISIBLE);

        setupSearch();
    }

    private void setupSearch() {
        // getActionView returns null if the item has no action view, and then search is simply not
        // wired up.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                // Filters on every keystroke and again on submit. Returning true marks the event
                // as handled, so the search view takes no default action of its own.
                @Override public boolean onQueryTextChange(String newText) {
                    if (mAdapter != null)
                        mAdapter.searchFilter(newText);
                    return true;
                }
                @Override public boolean onQueryTextSubmit(String query) {
                    if (mAdapter != null)
                        mAdapter.searchFilter(query);
                    return true;
                }
            };

            searchView.setOnQueryTextListener(queryTextListener);
        }
    }
}
