package com.velrilio.etf.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndLoadsThePlugins() {
        MainActivity activity = AppHarness.start();
        CordovaWebView webView = AppHarness.webView(activity);
        assertEquals("https://localhost/index.html", webView.getUrl());
        for (String name : new String[] {"BrowserPlugin", "FileDownloaderPlugin", "IovationPlugin", "GoogleSignInPlugin",
                "AppAuthPlugin", "ScreenshotPlugin", "ZendeskPlugin"}) {
            assertNotNull(name, webView.getPluginManager().getPlugin(name));
        }
    }
}
