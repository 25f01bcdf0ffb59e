/*
 * Checks ScreenshotPlugin by reporting screen captures to the activity the way the platform does,
 * through private framework fields reached by reflection. The capture events are read from the
 * results list of the subscription's Call.
 */
package com.velrilio.screenshot;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.velrilio.etf.trade.AppHarness;
import com.velrilio.etf.trade.MainActivity;

import java.lang.reflect.Field;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotPluginTest {
    @Test
    public void reportsCapturesToTheKeptCallbackOncePerSecond() throws Exception {
        MainActivity activity = AppHarness.start();
        PluginResult result = AppHarness.exec(activity, "ScreenshotPlugin", "isScreenshotDetectSupported", "[]").await();
        // The supported check answers the string "1" as its message.
        assertEquals("1", result.getMessage());

        AppHarness.Call events = AppHarness.exec(activity, "ScreenshotPlugin", "subscribeForScreenshotEvent", "[]");
        capture(activity);
        capture(activity);
        // Two captures in a row yield a single event, so a capture that follows right after
        // another is not reported.
        assertEquals(1, events.results.size());
        result = events.results.get(0);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals(true, result.getKeepCallback());
        assertEquals("active", new JSONObject(result.getMessage()).getString("state"));

        result = AppHarness.exec(activity, "ScreenshotPlugin", "subscribeForScreenshotEvent", "[]").await();
        // A second subscription is refused while the first one's callback is still kept.
        assertEquals("Screenshot detector is already registered", result.getStrMessage());
    }

    // What the system does on a capture: it tells the activity's screen capture observer.
    private static void capture(Activity activity) throws Exception {
        // The handler and its observer are private framework fields, hence the reflection; the
        // field names must exist in the Android version Robolectric runs.
        Field handlerField = Activity.class.getDeclaredField("mScreenCaptureCallbackHandler");
        handlerField.setAccessible(true);
        Object handler = handlerField.get(activity);
        Field observerField = handler.getClass().getDeclaredField("mObserver");
        observerField.setAccessible(true);
        Object observer = observerField.get(handler);
        observer.getClass().getMethod("onScreenCaptured").invoke(observer);
        // Idling runs the work the observer posted to the main looper, so the plugin's result is
        // there before the test reads it.
        AppHarness.idle();
    }
}
