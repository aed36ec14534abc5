/*
 * Declares the app's REST calls as a Retrofit interface: login, profile, vehicles, and, for each
 * vehicle, its report list, fuel types and refuel history, plus creating reports and refuels.
 * Every call except login and the two create calls sends a token in the Authorization header. The
 * JSON calls ask for a vendor-specific v1 media type.
 */
package com.alvirix.drivelog.api;

import com.alvirix.drivelog.model.FuelTypes;
import com.alvirix.drivelog.model.LoginRequest;
import com.alvirix.drivelog.model.LoginResponse;
import com.alvirix.drivelog.model.Profile;
import com.alvirix.drivelog.model.Refuel;
import com.alvirix.drivelog.model.Report;
import com.alvirix.drivelog.model.VehiclesResponse;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

public interface ApiInterface {

    String AUTH_HEADER = "Authorization";

    @Headers({
            "Accept: application/vnd.ALVIRIX.v1+json",
            "Content-Type: application/json"
    })
    @POST("auth")
    Call<LoginResponse> login(@Body LoginRequest params);

    @Headers({
            "Accept: application/vnd.ALVIRIX.v1+json",
            "Content-Type: application/json"
    })
    @GET("profile")
    Call<Profile> getProfile(@Header(AUTH_HEADER) String authToken);

    @Headers({
            "Accept: application/vnd.ALVIRIX.v1+json",
            "Content-Type: application/json"
    })
    @GET("vehicles")
    Call<VehiclesResponse> getVehicles(@Header(AUTH_HEADER) String authToken);

    @Headers({
            "Accept: application/vnd.ALVIRIX.v1+json",
            "Content-Type: application/json"
    })
    @GET("drivers/vehicles/{vehicle}/reports")
    Call<List<Report>> getReportList(@Header(AUTH_HEADER) String authToken,
                                     @Path("vehicle") String vehicleId);
    @Multipart
    @POST("drivers/vehicles/{vehicle}/reports")
    Call<Report> createReport(@Header(AUTH_HEADER) String authToken,
                              @Path("vehicle") String vehicleId,
                              @PartMap Map<String, RequestBody> params,
                              @Part MultipartBody.Part[] photos);

    @Headers({
            "Accept: application/vnd.ALVIRIX.v1+json",
            "Content-Type: application/json"
    })
    @GET("drivers/vehicles/{vehicle}/fuel_types")
    Call<FuelTypes> getFuelTypes(@Header(AUTH_HEADER) String authToken,
                                 @Path("vehicle") String vehicleId);

    @Headers({
            "Accept: application/vnd.ALVIRIX.v1+json",
            "Content-Type: application/json"
    })
    @GET("drivers/vehicles/{vehicle}/fuels")
    Call<List<Refuel>> getRefuelList(@Header(AUTH_HEADER) String authToken,
                                     @Path("vehicle") String vehicleId);

    /**
     * Unlike createReport, a refuel takes one photo part, not an array.
     */
    @Multipart
    @POST("drivers/vehicles/{vehicle}/fuels")
    Call<Refuel> createRefuel(@Header(AUTH_HEADER) String authToken,
                              @Path("vehicle") String vehicleId,
                              @PartMap Map<String, RequestBody> params,
                              @Part MultipartBody.Part photo);


}
