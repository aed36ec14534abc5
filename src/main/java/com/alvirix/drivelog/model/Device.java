/*
 * Holds one tracked vehicle as parsed by Gson from JSON. Each annotated field is filled from the
 * key named in its @SerializedName, and the latest reading is nested as a Position under
 * "current". Speed, odometer and expiry values arrive and stay as strings, so any parsing or
 * formatting happens elsewhere. travel and address carry no annotation and are filled through
 * their setters after parsing.
 */
package com.alvirix.drivelog.model;

import com.google.gson.annotations.SerializedName;

public class Device {

    @SerializedName("id")
    private String id;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("vehicle_number")
    private String vehicleNumber;

    @SerializedName("description")
    private String description;

    @SerializedName("ends_at")
    private String endsAt;

    @SerializedName("imei")
    private String imei;

    @SerializedName("avatar")
    private String avatar;

    @SerializedName("marker")
    private String marker;

    @SerializedName("mode")
    private String mode;

    @SerializedName("today_max_speed")
    private String todayMaxSpeed;

    @SerializedName("odometer")
    private String odometer;

    /**
     * current is null when the payload has no "current" object, so callers must check it before
     * calling getCurrent().getLatitude().
     */
    @SerializedName("current")
    private Position current;

    // custom
    private String travel;
    private String address;

    public String getId() {
        return id;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public String getDescription() {
        return description;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getMarker() {
        return marker;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setTravel(String travel) {
        this.travel = travel;
    }

    public String getTravel() {
        return travel;
    }

    public String getTodayMaxSpeed() {
        return todayMaxSpeed;
    }

    public String getOdometer() {
        return odometer;
    }

    public String getEndsAt() {
        return endsAt;
    }

    public String getImei() {
        return imei;
    }

    public Position getCurrent() {
        return current;
    }
}
