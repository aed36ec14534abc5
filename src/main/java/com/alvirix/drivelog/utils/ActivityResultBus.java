package com.alvirix.drivelog.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * One Otto bus for activity results. postQueue posts on the main thread after the current work, so
 * subscribers that register in onStart still receive a result delivered before it.
 */
public class ActivityResultBus extends Bus {

    private static ActivityResultBus instance;

    private Handler handler = new Handler(Looper.getMainLooper());

    public static ActivityResultBus getInstance() {
        if (instance == null) {
            instance = new ActivityResultBus();
        }
        return instance;
    }

    public void postQueue(final Object event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                post(event);
            }
        });
    }
}
