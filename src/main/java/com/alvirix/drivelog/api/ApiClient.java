package com.alvirix.drivelog.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alvirix.drivelog.utils.Constant;
import com.alvirix.drivelog.utils.SharedPreference;

import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client on the API host stored under "app_mode" (the production host when
 * none is stored), so a switched host takes effect on the next call. Callbacks run on the main
 * thread.
 */
public class ApiClient {

    private static final OkHttpClient httpClient = new OkHttpClient();

    private static final Executor mainThread = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    public static Retrofit getClient(Context context) {
        String host = SharedPreference.restoreString(context, Constant.APP_MODE, Constant.APP_MODE);

        return new Retrofit.Builder()
                .baseUrl(host != null ? host : Constant.PROD_API)
                .client(httpClient)
                .callbackExecutor(mainThread)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
