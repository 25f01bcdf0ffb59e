/*
 * Handles screen-capture detection for Cordova. It answers whether the device runs API 34 or
 * later, and on such devices creates at most one ScreenCaptureDetector bound to the subscribing
 * JavaScript callback, which is torn down when the WebView resets. Errors go to the calling
 * callback, or to the page console when there is none, and console output is produced only while
 * the plugin is active.
 */
package com.velrilio.screenshot;

import android.os.Build;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;

public class ScreenshotPlugin extends CordovaPlugin {

    private static final String TAG = "ScreenshotPlugin";

    private static final String ACTION_SUBSCRIBE_FOR_SCREENSHOT_EVENT = "subscribeForScreenshotEvent";
    private static final String ACTION_IS_SCREENSHOT_DETECT_SUPPORTED = "isScreenshotDetectSupported";
    
    /**
     * True between initialization and destruction; it gates running JavaScript in the WebView.
     */
    private final AtomicBoolean pluginActive = new AtomicBoolean();

    /**
     * The single live detector, null until a supported subscription succeeds and again after a
     * reset.
     */
    private final AtomicReference<ScreenCaptureDetector> detector = new AtomicReference<>();

    @Override
    public void pluginInitialize() {
        Log.d(TAG, "==> initialize");
        pluginActive.set(true);
    }

    @Override
    public void onDestroy() {
        pluginActive.set(false);
        super.onDestroy();
    }

    @Override
    public void onReset() {
        // A detector can only exist on supported devices, so this check also keeps the API 34
        // unregister call off older ones.
        if (isScreenshotDetectSupported()) {
            var d = detector.get();
            if (d != null) {
                d.clear(cordova.getActivity());
            }
            detector.set(null);
        }
        super.onReset();
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callback) {
        Log.d(TAG, " execute.action = " + action);
        switch (action) {
            case ACTION_IS_SCREENSHOT_DETECT_SUPPORTED:
                isScreenshotDetectSupported(callback);
                break;
            case ACTION_SUBSCRIBE_FOR_SCREENSHOT_EVENT:
                subscribeForScreenshotEvent(callback);
                break;
            default:
                callback.error("Invalid action: " + action);
                // Returning false tells Cordova the action was not handled, after the error has
                // already been sent to the callback.
                return false;
        }
        return true;
    }

    private boolean isScreenshotDetectSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    private void isScreenshotDetectSupported(CallbackContext callback) {
        // Support is reported as the integer 1 or 0 rather than a boolean.
        callback.success(isScreenshotDetectSupported() ? 1 : 0);
    }

    private void subscribeForScreenshotEvent(CallbackContext callback) {
        if (isScreenshotDetectSupported()) {
            try {
                var d = detector.get();
                // A second subscription is refused so only one callback receives capture events,
                // and a reset is needed before subscribing again.
                if (d == null) {
                    detector.set(new ScreenCaptureDetector(cordova.getActivity(), callback));
                } else {
                    callback.error("Screenshot detector is already registered");
                }
            } catch (Exception e) {
                // Exceptions from creating the detector, such as a failing capture-callback
                // registration, are reported to the caller's callback.
                handleException(e, callback);
            }
        } else {
            callback.error("Screenshot detection is not supported");
        }
    }

    private void handleException(Object exception, CallbackContext callback) {
        String message = exception.toString();
        Log.e(TAG, message);
        if (callback != null) {
            callback.error(message);
        } else {
            logErrorToWebView(message);
        }

    }

    private void logErrorToWebView(String error) {
        // Builds a console.error call that places the message inside a double-quoted JavaScript
        // string.
        final String js = "console.error(\"" + TAG + "[native]: " + escapeDoubleQuotes(error) + "\")";
        executeGlobalJavascript(js);
    }

    private void executeGlobalJavascript(final String jsString) {
        if (pluginActive.get()) {
            cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:" + jsString));
        }
    }

    /**
     * Escapes quotes so the message cannot end the string literal, and escapes the percent-encoded
     * quote because the text is loaded as a javascript: URL; for example say "hi" becomes say
     * \"hi\".
     */
    private static String escapeDoubleQuotes(String error) {
        return error
            .replace("\"", "\\\"")
            .replace("%22", "\\%22");
    }
}
