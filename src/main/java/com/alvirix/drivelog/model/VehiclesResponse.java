/*
 * Gson target wrapping the "devices" array as a list of Device objects.
 */
package com.alvirix.drivelog.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VehiclesResponse {

    @SerializedName("devices")
    private List<Device> devices;

    public List<Device> getDevices() {
        return devices;
    }
}
