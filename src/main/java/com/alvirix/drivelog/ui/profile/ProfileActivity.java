/*
 * Shows the signed-in user's profile and the currently selected vehicle, lets the user switch
 * vehicle, and handles logout. onCreate sets up the toolbar with back navigation and a logout
 * menu, binds the views, then fills them from data restored through the DataPresenter base. It
 * also counts refuel and report rows in the per-vehicle databases. Picking a vehicle starts
 * SelectVehicleActivity for a result. The returned extras refresh the vehicle fields, status
 * colour and counts, and the new plate is passed back to this screen's caller on back navigation.
 * Logout deletes every vehicle's local databases, clears shared storage and restarts at the login
 * screen in a fresh task.
 */
package com.alvirix.drivelog.ui.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvirix.drivelog.R;
import com.alvirix.drivelog.model.Device;
import com.alvirix.drivelog.model.Profile;
import com.alvirix.drivelog.ui.login.LoginActivity;
import com.alvirix.drivelog.ui.presenter.DataPresenter;
import com.alvirix.drivelog.utils.RefuelDatabase;
import com.alvirix.drivelog.utils.ReportDatabase;
import com.alvirix.drivelog.utils.SharedPreference;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ProfileActivity extends DataPresenter {
    private ImageView ivAvatar, ivStatus;
    private TextView tvFullName, tvSubscription, tvVehicle, tvPlate, tvRefuels, tvReports;
    private LinearLayout viewAlvirix, lVehicle;
    /**
     * Stays null until a vehicle is picked on this screen; onBackPressed treats a non-null value
     * as the signal to return a result.
     */
    private String plate;
    /**
     * Request code passed to startActivityForResult and checked in onActivityResult; it is public,
     * static and not final, so it must not change between those two calls.
     */
    public static int VEHICLE_CODE = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // The toolbar is used right after this call and again in setMenu. setData also needs the
        // views bound by initUI, so keep this order.
        initToolbar(getString(R.string.title_profile));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through the overridden onBackPressed so the back arrow also returns the
                // chosen plate.
                onBackPressed();
            }
        });

        setMenu();
        initUI();
        setData();
    }

    private void initUI() {
        tvFullName = findViewById(R.id.text_view_fullname);
        tvSubscription = findViewById(R.id.text_view_subscription);
        tvVehicle = findViewById(R.id.text_view_vehicle);
        tvPlate = findViewById(R.id.text_view_plate);
        tvRefuels = findViewById(R.id.text_view_refuels);
        tvReports = findViewById(R.id.text_view_reports);

        ivAvatar = findViewById(R.id.image_view_avatar);
        ivStatus = findViewById(R.id.iv_status);

        viewAlvirix = findViewById(R.id.view_about_alvirix);
        viewAlvirix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, ProfileAlvirixActivity.class);
                startActivity(intent);
            }
        });

        lVehicle = findViewById(R.id.lVehicle);
        lVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, SelectVehicleActivity.class);
                // The picked vehicle comes back through onActivityResult under VEHICLE_CODE.
                startActivityForResult(intent, VEHICLE_CODE);
            }
        });
    }

    private void setData() {
        // If the profile, device or its current state is missing, the exception stops the
        // remaining assignments and is only printed; the record counts below are still loaded.
        try {
            Profile profile = restoreProfile();
            tvFullName.setText(profile.getFullName());
            // The avatar is loaded only when present; the default drawable shows while it loads
            // and if the load fails.
            if (profile.getAvatar() != null)
                Picasso.with(this).load(profile.getAvatar().getUrl()).placeholder(R.drawable.default_avatar)
                        .error(R.drawable.default_avatar).into(ivAvatar);
            Device device = restoreDevice(restoreVehicleId());
            tvSubscription.setText("Subscriptions until " + restoreSubscription(device.getEndsAt()));
            tvVehicle.setText(device.getDescription());
            tvPlate.setText(device.getVehicleNumber());
            setStatus(device.getCurrent().getState());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        getRecords();
    }

    /**
     * The counts come only from the local databases for the stored vehicle id, so they reflect
     * what has been saved on the device rather than server totals.
     */
    private void getRecords()
    {
        RefuelDatabase refuelDatabase = new RefuelDatabase(this,restoreVehicleId());
        tvRefuels.setText(refuelDatabase.getRefuelCount() + " times");

        ReportDatabase reportDatabase = new ReportDatabase(this,restoreVehicleId());
        tvReports.setText(reportDatabase.getReportCount() + " times");
    }

    /**
     * Unknown states, including an empty string, hide the icon; the three known states show it
     * with their tint.
     */
    private void setStatus(String status)
    {
        ivStatus.setVisibility(View.VISIBLE);
        switch (status) {
            case "idle":
                ivStatus.setColorFilter(getResources().getColor(R.color.grey_dark));
                break;
            case "stopped":
                ivStatus.setColorFilter(getResources().getColor(R.color.red));
                break;
            case "moving":
                ivStatus.setColorFilter(getResources().getColor(R.color.green));
                break;
            default:
                ivStatus.setVisibility(View.GONE);
                break;
        }
    }

    private void setMenu() {
        toolbar.inflateMenu(R.menu.menu_profile);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Logout asks for confirmation first; returning true marks every menu click as
                // handled.
                if (item.getItemId() == R.id.action_logout)
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ProfileActivity.this);
                    alertDialog.setMessage(ProfileActivity.this.getString(R.string.logout_alert));
                    alertDialog.setPositiveButton(ProfileActivity.this.getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final ProgressDialog progressDialog = new ProgressDialog(ProfileActivity.this);
                                    progressDialog.setMessage("Logging out");
                                    progressDialog.show();

                                    // The clearing runs synchronously on this thread and dismisses
                                    // the dialog itself before the login screen starts.
                                    clearDatabase(progressDialog);

                                    Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
                                    // NEW_TASK together with CLEAR_TASK removes this and every
                                    // other activity in the task, so pressing back on the login
                                    // screen cannot return to the profile.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                    startActivity(intent);
                                    finish();
                                }
                            });
                    alertDialog.setNegativeButton(ProfileActivity.this.getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    alertDialog.show();
                }
                return true;
            }
        });
    }

    /**
     * Reads the vehicle list before SharedPreference.clearStorage runs and deletes both databases
     * for every vehicle; if no list is stored, no database rows are deleted.
     */
    private void clearDatabase(ProgressDialog progressDialog)
    {
        List<Device> devices = restoreVehicleList();
        if (devices != null)
        {
            for (Device device : devices) {
                RefuelDatabase refuelDatabase = new RefuelDatabase(this, device.getId());
                refuelDatabase.deleteAll();
                ReportDatabase reportDatabase = new ReportDatabase(this, device.getId());
                reportDatabase.deleteAll();
            }
        }
        SharedPreference.clearStorage(this, null);

        progressDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // A result is set only after a vehicle was picked here; the extra is read from tvPlate,
        // which onActivityResult set to the same value.
        if (plate != null)
        {
            Intent intent = new Intent();
            intent.putExtra("vehicle_plate", tvPlate.getText().toString());
            setResult(RESULT_OK, intent);
        }

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selection leaves every field unchanged.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == VEHICLE_CODE) {
                tvVehicle.setText(data.getStringExtra("vehicle_description"));
                plate = data.getStringExtra("vehicle_plate");
                tvPlate.setText(plate);

                // The status follows the returned vehicle_id, but getRecords reads
                // restoreVehicleId(), so the counts follow whichever id is stored.
                Device device = restoreDevice(data.getStringExtra("vehicle_id"));
                setStatus(device.getCurrent().getState());

                getRecords();
            }
        }
    }
}
