package com.alvirix.drivelog.ui.presenter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.alvirix.drivelog.model.Device;
import com.alvirix.drivelog.model.Profile;
import com.alvirix.drivelog.ui.BaseActivity;
import com.alvirix.drivelog.utils.SharedPreference;
import com.alvirix.drivelog.utils.location.Address;
import com.alvirix.drivelog.utils.location.AddressGeocoder;
import com.alvirix.drivelog.utils.location.LatLngGeocoder;
import com.alvirix.drivelog.utils.location.LocationDetector;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The presenter of the BaseActivity.
 */
public class DataPresenter extends BaseActivity {

  // The detector of the last getLocation call that found no fix yet, still listening.
  private LocationDetector waitingDetector;

  @Override
  protected void onDestroy() {
    super.onDestroy();
    stopWaitingDetector();
  }

  private void stopWaitingDetector() {
    if (waitingDetector != null) {
      waitingDetector.stopUsingGPS();
      waitingDetector = null;
    }
  }

  /**
   * Gets location based on GPS.
   *
   * @param etLocation the et location
   * @return the location
   */
  public LatLng getLocation(EditText etLocation) {
    LatLng currentLatLng = null;
    LocationDetector location = new LocationDetector(this);

    if (location.canGetLocation()) {
      double latitude = location.getLatitude();
      double longitude = location.getLongitude();

      // A coordinate of exactly 0 is treated as "no fix yet". In that case GPS keeps listening
      // until the next such call or until this screen is destroyed, and null is returned.
      if (latitude != 0 && longitude != 0) {
        // Call address converter
        getAddress(etLocation, latitude, longitude, null);

        // GPS is released at once after a usable fix.
        location.stopUsingGPS();
        currentLatLng = new LatLng(latitude, longitude);
      } else {
        stopWaitingDetector();
        waitingDetector = location;
      }
    } else {
      // Show dialog if cannot get location
      location.showSettingsAlert();
    }
    return currentLatLng;
  }

  /**
   * Gets address from lat lng.
   *
   * @param etLocation the et location
   * @param latitude the latitude
   * @param longitude the longitude
   * @param recyclerView the list to hide once the address is set, may be null
   */
  public void getAddress(EditText etLocation, double latitude, double longitude,
      final RecyclerView recyclerView) {
    Address.AddressCallback addressCallback = new Address.AddressCallback() {
      @Override
      public void onSuccess(String address) {
        // Runs whenever the geocoder calls back and overwrites whatever the user typed.
        etLocation.setText(address);
        if (recyclerView != null) {
          recyclerView.setVisibility(View.GONE);
        }
      }
    };

    AddressGeocoder addressGeocoder = new AddressGeocoder();
    addressGeocoder.get(addressCallback, latitude, longitude, this);
  }

  /**
   * Search lat lng from list of addresses.
   *
   * @param search the search
   */
  public void getLatLng(String search) {
    Address.LatLngCallBack latLngCallBack = new Address.LatLngCallBack() {
      @Override
      public void onSuccess(List<android.location.Address> addressList) {
      }
    };
    LatLngGeocoder latLngGeocoder = new LatLngGeocoder();
    latLngGeocoder.getLatLng(latLngCallBack, search, this);
  }

  /**
   * Gets the current time (eg. 10:55 AM).
   *
   * @return the current time
   */
  public String getCurrentTime() {
    Date today = new Date();

    // The pattern follows the default locale, for example "10:55 AM".
    SimpleDateFormat hour = new SimpleDateFormat("h:mm a");
    return hour.format(today);
  }

  /**
   * Gets the current date in "dd MMM yyyy" format.
   *
   * @return the current date
   */
  public String getCurrentDate() {
    Date today = new Date();

    SimpleDateFormat date = new SimpleDateFormat("dd MMM yyyy");
    return date.format(today);
  }

  /**
   * Gets the current month in "MMMM yyyy" format.
   *
   * @return the current month
   */
  public String getCurrentMonth() {
    Date today = new Date();

    SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy");
    return month.format(today);
  }

  /**
   * Gets the tracked at as per standard date format into the database.
   *
   * @param trackedAt date and time in "dd MMM yyyy h:mm a" format
   * @return tracked at
   */
  public String getTrackedAt(String trackedAt) {
    // Set the date conversion format.
    SimpleDateFormat convertDateFormat = new SimpleDateFormat("dd MMM yyyy h:mm a");

    // Cast the date string into Date.
    Date date = new Date();
    try {
      date = convertDateFormat.parse(trackedAt);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    // Set the result date format
    SimpleDateFormat standardDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // Minus the device zone's offset and set result.
    Calendar cal = new GregorianCalendar();
    cal.setTime(date);
    // The result is UTC. For example, in Malaysia (UTC+8) "05 Mar 2020 10:55 AM" becomes
    // "2020-03-05 02:55:00".
    cal.add(Calendar.MILLISECOND, -cal.getTimeZone().getOffset(cal.getTimeInMillis()));
    date = cal.getTime();

    // HH gives a 24-hour clock, so the result has no AM/PM.
    return standardDateFormat.format(date);
  }

  /**
   * Converts a UTC date-time string to the local time or date.
   *
   * @param date the UTC date-time in "yyyy-MM-dd HH:mm:ss" format
   * @param time true to return the time, false to return the date
   * @return the string
   */
  public String getTimeUTC(String date, boolean time) {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // The input is read as UTC, and the output formatters use the device time zone, so the shown
    // value is local time.
    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    // Cast into Date
    Date convertedDate = new Date();
    try {
      convertedDate = simpleDateFormat.parse(date);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    if (time) {
      simpleDateFormat = new SimpleDateFormat("h:mm a");
    } else {
      simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");
    }
    return simpleDateFormat.format(convertedDate);
  }

  /**
   * Gets user token.
   *
   * @return the user token
   */
  public String getUserToken() {
    // With no stored token the header becomes "Bearer null".
    return "Bearer " + SharedPreference.restoreString(this, "user_token", null);
  }

  /**
   * Restore profile profile.
   *
   * @return the profile
   */
  public Profile restoreProfile() {
    return (Profile) SharedPreference.restoreObject(this, Profile.class, "profile", null);
  }

  /**
   * Restore vehicle vehicle.
   *
   * @param vehicle_id the vehicle id
   * @return the vehicle
   */
  public Device restoreDevice(String vehicle_id) {
    List<Device> vehiclesList = (List<Device>) SharedPreference.restoreList(this, new TypeToken<List<Device>>() {
    },
        "vehicles_list", null);
    if (vehiclesList != null) {
      for (Device device : vehiclesList) {
        // Calls equals on the stored id, so a device with a null id throws.
        if (device.getId().equals(vehicle_id)) {
          return device;
        }
      }
    }
    return null;
  }

  /**
   * Restore vehicle id string.
   *
   * @return the string
   */
  public String restoreVehicleId() {
    return SharedPreference.restoreString(this, "vehicle_id", null);
  }

  /**
   * Restore vehicle list list.
   *
   * @return the list
   */
  public List<Device> restoreVehicleList() {
    List<Device> vehicleList = (List<Device>) SharedPreference.restoreList(this, new TypeToken<List<Device>>() {},
        "vehicles_list", null);
    // An empty list is reported as null, the same as a missing one.
    if (vehicleList == null || vehicleList.size() <= 0) {
      return null;
    } else {
      return vehicleList;
    }
  }

  /**
   * Restore odometer string.
   *
   * @param vehicle_id the vehicle id
   * @return the string
   */
  public String restoreOdometer(String vehicle_id) {
    if (vehicle_id != null) {
      List<Device> vehiclesList = (List<Device>) SharedPreference.restoreList(this, new TypeToken<List<Device>>() {
      },
          "vehicles_list", null);
      if (vehiclesList != null) {
        for (Device device : vehiclesList) {
          if (device.getId().equals(vehicle_id)) {
            return device.getOdometer();
          }
        }
      }
    }
    return null;
  }

  /**
   * Sets the subscription from Database conversion to Date format.
   *
   * @param subscription the subscription
   * @return the subscription
   */
  public String restoreSubscription(String subscription) {
    // hh is a 12-hour field with no AM/PM marker, so hours 13–23 are not read as afternoon times.
    // On a parse failure today's date is shown.
    SimpleDateFormat formatExpire = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    Date convertDate = new Date();
    try {
      convertDate = formatExpire.parse(subscription);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    SimpleDateFormat formatSubscription = new SimpleDateFormat("d MMMM yyyy");
    return formatSubscription.format(convertDate);
  }
}
