/*
 * Gson target for a "fuel_types" JSON array, exposed as a String array.
 */
package com.alvirix.drivelog.model;

import com.google.gson.annotations.SerializedName;

public class FuelTypes {

    @SerializedName("fuel_types")
    private String[] fuelTypes;

    public String[] getFuelTypes() {
        return fuelTypes;
    }
}
