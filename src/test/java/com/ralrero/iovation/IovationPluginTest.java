package com.ralrero.iovation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.velrilio.etf.trade.AppHarness;
import com.velrilio.etf.trade.MainActivity;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IovationPluginTest {
    @Test
    public void answersTheBlackboxAndRefreshes() {
        MainActivity activity = AppHarness.start();
        PluginResult result = AppHarness.exec(activity, "IovationPlugin", "getBlackBox", "[]").await();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        String collected = new String(Base64.decode(result.getStrMessage(), Base64.NO_WRAP));
        assertTrue(collected, collected.contains("\"subscriberKey\":\"placeholder-subscriber-key\""));
        assertTrue(collected, collected.contains("\"package\":\"com.velrilio.etf.trade\""));

        result = AppHarness.exec(activity, "IovationPlugin", "refresh", "[]").await();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    }
}
