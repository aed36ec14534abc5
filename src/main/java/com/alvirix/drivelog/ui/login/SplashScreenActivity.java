/*
 * Shows a splash layout, then a background thread waits two seconds and, unless the activity was
 * paused meanwhile, continues with a stored token through getProfile; without a token it opens
 * LoginActivity. onPause sets the shared flag and finishes, so leaving the splash early stops the
 * pending navigation.
 */
package com.alvirix.drivelog.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.alvirix.drivelog.R;
import com.alvirix.drivelog.utils.SharedPreference;

import io.fabric.sdk.android.Fabric;

public class SplashScreenActivity extends LoginPresenter {

    /**
     * Written on the UI thread in onPause and read by the timer thread, hence volatile.
     */
    private volatile boolean paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_splash_screen);

        Thread timerThread = new Thread(){
            public void run(){
                try{
                    sleep(2000);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }finally{

                    // The check sits in finally so it runs even if the sleep is interrupted.
                    if (!paused) {
                        if(!login()){
                            Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            }
        };
        timerThread.start();
    }

    private boolean login() {
        boolean success = false;

        String token = SharedPreference.restoreString(SplashScreenActivity.this, "user_token", null);

        if (token != null) {

            Log.d("user_token", "stored token found");

            // With a stored token, navigation is left to getVehicleList (called by getProfile once
            // the profile is in), so it runs without a progress dialog.
            getProfile(null);

            success = true;
        }

        return success;
    }

    @Override
    protected void onPause() {
        super.onPause();

        paused = true;
        finish();
    }

}
