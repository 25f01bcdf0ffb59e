/*
 * Reports screen captures of the app's activities to one Cordova callback as repeated JSON
 * results, each holding a millisecond timestamp string and an active or inactive state. The
 * constructor stores the callback, subscribes to application-wide activity lifecycle and
 * memory-trim callbacks, and registers one shared capture callback on the given activity. After
 * that, every started activity registers that same callback and every stopped one unregisters it.
 * The capture callback reads the foreground flag and last-event time, which the lifecycle hooks
 * also write. The application keeps its references to this object until clear runs.
 */
package com.velrilio.screenshot;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

class ScreenCaptureDetector implements ComponentCallbacks2, Application.ActivityLifecycleCallbacks {
    private static final long SILENCE_INTERVAL_MS = TimeUnit.SECONDS.toMillis(1);
    private final Application application;
    private final AtomicBoolean foreground = new AtomicBoolean();
    private final AtomicReference<CallbackContext> callback = new AtomicReference<>();
    /**
     * Time of the last reported capture in milliseconds, where zero means none yet, so the next
     * capture always passes the gap check.
     */
    private final AtomicLong eventTimeMs = new AtomicLong();
    private final Activity.ScreenCaptureCallback screenCaptureCallback;

    ScreenCaptureDetector(
            AppCompatActivity activity,
            CallbackContext callback
    ) {
        application = activity.getApplication();
        this.callback.set(callback);
        foreground.set(true);
        application.registerActivityLifecycleCallbacks(this);
        application.registerComponentCallbacks(this);

        screenCaptureCallback = () -> {
            var currentTime = System.currentTimeMillis();
            // Throttle: with a capture reported at 10000 ms, one at 10800 is dropped because 800
            // is not over 1000, while one at 11001 is reported and becomes the new reference time.
            if (currentTime - eventTimeMs.get() > SILENCE_INTERVAL_MS) {
                eventTimeMs.set(currentTime);
                var cb = this.callback.get();
                if (cb != null) {
                    try {
                        var data = new JSONObject();
                        data.put("timestamp", Long.toString(currentTime));
                        // The state comes from the last lifecycle or trim signal: active after any
                        // activity start, inactive after the UI-hidden trim level.
                        data.put("state", foreground.get() ? "active" : "inactive");
                        var result = new PluginResult(PluginResult.Status.OK, data);
                        // Keeps the JavaScript callback open so later captures can be delivered
                        // through the same callback.
                        result.setKeepCallback(true);
                        cb.sendPluginResult(result);
                    } catch (Exception ignore) {
                    }
                }
            }
        };
        // The given activity gets the capture callback here because the lifecycle hook only sees
        // starts that happen after registration; unlike in the hook, an exception here reaches the
        // caller.
        activity.registerScreenCaptureCallback(activity.getMainExecutor(), screenCaptureCallback);
    }

    /**
     * After this, the given activity no longer reports captures to this detector, and captures
     * still delivered to other registered activities find no callback and send nothing.
     */
    void clear(Activity activity) {
        this.callback.set(null);
        application.unregisterComponentCallbacks(this);
        application.unregisterActivityLifecycleCallbacks(this);
        activity.unregisterScreenCaptureCallback(screenCaptureCallback);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        foreground.set(true);
        // Resetting the throttle means the first capture after an activity starts is always
        // reported.
        eventTimeMs.set(0);
        try {
            activity.registerScreenCaptureCallback(activity.getMainExecutor(), screenCaptureCallback);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        try {
            activity.unregisterScreenCaptureCallback(screenCaptureCallback);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the UI-hidden level marks the app inactive; the next activity start marks it active
        // again.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            foreground.set(false);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
