/*
 * Starts MainActivity under Robolectric through AppHarness and checks three kinds of start. A
 * normal start has the start page, the Cordova plugins and no dialog. A start whose intent asks
 * for the background moves the task back. A start whose WebView provider fails shows an error
 * dialog. ShadowWebViewCookieManager keeps the injected provider failure in static state, so a
 * test sets it before launching and the @After method clears it for the next test.
 */
package com.velrilio.etf.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.AndroidRuntimeException;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velrilio.etf.trade.shadows.ShadowWebViewCookieManager;

import java.lang.reflect.Constructor;

import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void restoreTheProvider() {
        ShadowWebViewCookieManager.setProviderFailure(null);
    }

    @Test
    public void startsAndLoadsThePlugins() {
        MainActivity activity = AppHarness.start();
        CordovaWebView webView = AppHarness.webView(activity);
        assertEquals("https://localhost/index.html", webView.getUrl());
        for (String name : new String[] {"BrowserPlugin", "FileDownloaderPlugin", "IovationPlugin", "GoogleSignInPlugin",
                "AppAuthPlugin", "ScreenshotPlugin", "ZendeskPlugin"}) {
            assertNotNull(name, webView.getPluginManager().getPlugin(name));
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void startsInTheBackgroundWhenAsked() {
        // With the cdvStartInBackground extra set to true, the started activity must have moved
        // its task to the back; the normal start above checks the opposite.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("cdvStartInBackground", true);
        assertTrue(shadowOf(AppHarness.launch(intent).get()).isTaskMovedToBack());
    }

    @Test
    public void aFailedStartShowsTheCausesAndOkFinishes() {
        ShadowWebViewCookieManager.setProviderFailure(new IllegalStateException("no provider"));
        ActivityController<MainActivity> controller = AppHarness.launch(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's custom view holds a layout whose first child is the message text and whose
        // second child is the button that finishes the activity.
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // The dialog lists the cause chain one per line, each prefixed by '#'. The injected
        // IllegalStateException arrives wrapped in an InvocationTargetException, so it comes
        // second, with its message.
        assertEquals("#java.lang.reflect.InvocationTargetException\n#java.lang.IllegalStateException: no provider\n",
                ((TextView) layout.getChildAt(0)).getText().toString());
        layout.getChildAt(1).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aMissingWebViewShowsTheHint() throws Exception {
        // This exception class is hidden in the framework and its constructor is not public, so it
        // is built by reflection after being made accessible.
        Constructor<?> missing = Class.forName("android.webkit.WebViewFactory$MissingWebViewPackageException")
                .getDeclaredConstructor(String.class);
        missing.setAccessible(true);
        // It sits two causes deep, under an AndroidRuntimeException and an IllegalStateException,
        // so the hint appears only if the activity looks through the whole cause chain.
        ShadowWebViewCookieManager.setProviderFailure(new AndroidRuntimeException(
                new IllegalStateException("first", (Exception) missing.newInstance("No WebView installed"))));
        AppHarness.launch(null);
        ViewGroup layout = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.BrowserDisabledErrorMessage),
                ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
