/*
 * Declares the callback interfaces that callers implement for report, refuel and fuel-type
 * results, and turns Retrofit errors into toasts on a BaseActivity. onResponseFailed handles HTTP
 * error replies, and onFailure handles calls that threw before any reply arrived.
 */
package com.alvirix.drivelog.api;

import android.util.Log;
import android.widget.Toast;

import com.alvirix.drivelog.R;
import com.alvirix.drivelog.model.FuelTypes;
import com.alvirix.drivelog.model.Refuel;
import com.alvirix.drivelog.model.Report;
import com.alvirix.drivelog.ui.BaseActivity;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class ApiUtils {

    /**
     * The interfaces are only declared here. onUpdate takes a stored list and a network list,
     * while onStorage and onSuccess each take one list.
     */
    public interface ReportListCallback{
        void onUpdate(List<Report> storedReports, List<Report> networkReports);
        void onStorage(List<Report> reports);
        void onSuccess(List<Report> reports);
    }

    public interface RefuelListCallback{
        void onUpdate(List<Refuel> storedRefuels, List<Refuel> networkRefuels);
        void onStorage(List<Refuel> refuels);
        void onSuccess(List<Refuel> refuels);
    }

    public interface CreateReportCallback{
        void onSuccess(Report report);
    }

    public interface CreateRefuelCallback{
        void onSuccess(Refuel refuel);
    }

    public interface FuelTypesCallback{
        void onSuccess(FuelTypes fuelTypes);
        void onFailure(String[] fuelTypesStorage);
    }

    public static void onResponseFailed(BaseActivity activity, Response response){
        try {
            // The error body can be read only once and must be JSON even for server errors. For a
            // 503 with an HTML body, the parse throws and the HTTP status message is shown instead
            // of the server-error string. For a 4xx reply without a "message" key, getString
            // throws the same way.
            JSONObject jObjError = new JSONObject(response.errorBody().string());
            if (response.code() >= 500){
                Toast.makeText(activity, R.string.error_server,Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(activity, jObjError.getString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, response.message(),Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, response.message(),Toast.LENGTH_SHORT).show();
        }
    }

    public static void onFailure(BaseActivity activity, Throwable t, String tag){
        try {
            // If showing or logging the throwable's message throws, the no-internet string is
            // shown in its place.
            Toast.makeText(activity, t.getMessage(),Toast.LENGTH_SHORT).show();
            Log.d(tag, t.getMessage());
        }catch(Exception e){
            Toast.makeText(activity, R.string.error_no_internet,Toast.LENGTH_SHORT).show();
        }
    }
}
