/*
 * Represents one refuelling entry, read from JSON through the @SerializedName keys or built in
 * code through either constructor. The unannotated date, time, location and photos fields are
 * filled by constructors or setters rather than from the annotated keys. Cost and coordinates are
 * primitives, so an absent key leaves them at 0.0. Every other value, including litres, price and
 * odometer, is kept as text.
 */
package com.alvirix.drivelog.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Refuel {

    @SerializedName("id")
    private String id;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("fuel_efficiency")
    private String fuelEfficiency;

    @SerializedName("fuel_efficiency_metric")
    private String fuelEfficiencyMetric;

    /**
     * Read from "total_cost"; when the key is missing the getter returns 0.0, which cannot be told
     * apart from a real zero cost.
     */
    @SerializedName("total_cost")
    private double cost;

    /**
     * getLitre returns the value of the "refuel_manual" key.
     */
    @SerializedName("refuel_manual")
    private String litre;

    @SerializedName("price_litre")
    private String pricePerLitre;

    @SerializedName("odometer")
    private String odometer;

    @SerializedName("fuel_type")
    private String fuel;

    @SerializedName("notes")
    private String notes;

    @SerializedName("receipt")
    private String receipt;

    @SerializedName("tracked_at")
    private String trackedAt;

    /**
     * A missing coordinate reads as 0.0, which is a valid point on the map, so its absence cannot
     * be detected from these fields.
     */
    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("distance")
    private String distance;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    // custom
    private String date;
    private String time;
    private String location;
    private List<Photo> photos;

    /**
     * Builds an entry with its id, display date, time and location text and a receipt; price per
     * litre and photos stay null.
     */
    public Refuel(String id, String date, String time, String location, double cost, String litre, String odometer,
                  String fuel, double latitude, double longitude, String receipt, String trackedAt) {
        this.id = id;
        this.date = date;
        this.time = time;
        this.location = location;
        this.cost = cost;
        this.litre = litre;
        this.odometer = odometer;
        this.fuel = fuel;
        this.latitude = latitude;
        this.longitude = longitude;
        this.receipt = receipt;
        this.trackedAt = trackedAt;
    }

    /**
     * Builds an entry with no id, date, time, location, receipt or litres, but with a price per
     * litre and a photo list; getLitre returns null for it.
     */
    public Refuel(double cost, String fuel, String odometer, double latitude, double longitude,
                  String trackedAt, List<Photo> photos, String pricePerLitre) {
        this.cost = cost;
        this.odometer = odometer;
        this.fuel = fuel;
        this.latitude = latitude;
        this.longitude = longitude;
        this.trackedAt = trackedAt;
        this.pricePerLitre = pricePerLitre;
        this.photos = photos;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getLocation() {
        return location;
    }

    public double getCost() {
        return cost;
    }

    public String getLitre() {
        return litre;
    }

    public String getOdometer() {
        return odometer;
    }

    public String getFuel() {
        return fuel;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPricePerLitre() {
        return pricePerLitre;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getTrackedAt() {
        return trackedAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public String getDistance() {
        return distance;
    }

    public String getFuelEfficiency() {
        return fuelEfficiency;
    }

    public String getFuelEfficiencyMetric() {
        return fuelEfficiencyMetric;
    }

    public String getNotes() {
        return notes;
    }

    public String getReceipt() {
        return receipt;
    }

    /**
     * Stores the given list reference as is, so later changes to that list by the caller show
     * through getPhotos.
     */
    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setLocation(String location) {
        this.location = location;
    }

}
