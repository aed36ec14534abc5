/*
 * Holds a single tracked reading parsed from JSON: coordinates, speed, state, voltage, signal and
 * time.
 */
package com.alvirix.drivelog.model;

import com.google.gson.annotations.SerializedName;

public class Position {

    /**
     * A boxed Double lets a missing coordinate stay null instead of becoming 0.0, so callers can
     * tell "no fix" from a real value.
     */
    @SerializedName("latitude")
    private Double latitude;

    @SerializedName("longitude")
    private Double longitude;

    @SerializedName("speed")
    private String speed;

    @SerializedName("state")
    private String state;

    @SerializedName("voltage")
    private String voltage;

    @SerializedName("gsm")
    private String gsm;

    @SerializedName("tracked_at")
    private String trackedAt;

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getSpeed() {
        return speed;
    }

    public String getState() {
        return state;
    }

    public String getVoltage() {
        return voltage;
    }

    public String getGsm() {
        return gsm;
    }

    public String getTrackedAt() {
        return trackedAt;
    }

    /**
     * Builds a reading with only the time set; every other getter returns null.
     */
    public Position(String trackedAt) {
        this.trackedAt = trackedAt;
    }

}
