package com.ralrero.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velrilio.etf.trade.AppHarness;
import com.velrilio.etf.trade.MainActivity;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserPluginTest {
    @Test
    public void opensAValidUrlAndRefusesAnInvalidOne() {
        MainActivity activity = AppHarness.start();
        PluginResult result = AppHarness.exec(activity, "BrowserPlugin", "open", "[\"https://example.com/etf\"]").await();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/etf", intent.getDataString());

        result = AppHarness.exec(activity, "BrowserPlugin", "open", "[\"notaurl\"]").await();
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("invalid url: notaurl", result.getStrMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
