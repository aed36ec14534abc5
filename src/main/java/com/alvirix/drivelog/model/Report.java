/*
 * Represents one report with a priority, a message, a location and pictures, read from JSON via
 * its @SerializedName keys or built in code. Pictures arrive from JSON as an array of strings.
 * Photos, date, time and location carry no annotation and are set through constructors or setters.
 */
package com.alvirix.drivelog.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Report {

    @SerializedName("id")
    private String id;

    @SerializedName("priority")
    private int priority;

    @SerializedName("message")
    private String message;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("pictures")
    private String[] pictures;

    // custom
    private String date;
    private String time;
    private String location;
    private List<Photo> photos;

    /**
     * Builds a report with no id, dates or picture strings, carrying a photo list instead.
     */
    public Report(String message, int priority, double latitude, double longitude, List<Photo> photos) {
        this.message = message;
        this.priority = priority;
        this.latitude = latitude;
        this.longitude = longitude;
        this.photos = photos;
    }

    /**
     * Builds a report with id, display date and time, location text and picture strings; photos
     * and updatedAt stay null.
     */
    public Report(String id, String date, String time, int priority, String message, String location,
                  double latitude, double longitude, String[] pictures, String createdAt) {
        this.id = id;
        this.date = date;
        this.time = time;
        this.priority = priority;
        this.message = message;
        this.location = location;
        this.latitude = latitude;
        this.longitude = longitude;
        this.pictures = pictures;
        this.createdAt = createdAt;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Maps the number to three bands: below 10 is Low, 10 to 99 is Medium, and 100 and above is
     * High. For example, 5 gives Low, 50 gives Medium and 150 gives High, and any negative value
     * gives Low.
     */
    public String getPriorityString() {
        return priority < 10 ? "Low" : priority < 100 ? "Medium" : "High";
    }

    public String getMessage() {
        return message;
    }

    public String getLocation() {
        return location;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public String[] getPictures() {
        return pictures;
    }

    /**
     * Indexes pictures directly, so a null array throws NullPointerException and an index outside
     * 0 to length minus 1 throws ArrayIndexOutOfBoundsException.
     */
    public String getPicturesItem(int i) {
        return pictures[i];
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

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
