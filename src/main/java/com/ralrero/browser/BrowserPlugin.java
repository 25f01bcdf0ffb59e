/*
 * A Cordova plugin that handles one JavaScript action, "open", by checking a URL string and
 * launching it in an Android Custom Tab on the UI thread. The outcome is reported through the
 * call's callback. Any other action gets an error and returns false. Failures in the open path are
 * logged, sent to the callback and echoed to the WebView console by running a javascript: URL. The
 * instance field, set in pluginInitialize and cleared in onDestroy, decides whether that console
 * echo runs.
 */
package com.ralrero.browser;

import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.browser.customtabs.CustomTabsIntent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserPlugin extends CordovaPlugin {
    protected static final String TAG = "BrowserPlugin";

    /**
     * Set to this plugin in pluginInitialize and back to null in onDestroy;
     * executeGlobalJavascript returns early while it is null, so no script is run after
     * destruction.
     */
    private BrowserPlugin instance = null;

    private static final String ACTION_OPEN_BROWSER = "open";

    public static CallbackContext callbackContext;

    @Override
    protected void pluginInitialize() {
        Log.d(TAG, "==> initialize");
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext)
            throws JSONException {
        // "open" returns true straight away, while its real result arrives later through the
        // callback; false for other actions tells Cordova the action was not handled.
        switch (action) {
            case ACTION_OPEN_BROWSER:
                open(args, callbackContext);
                break;
            default:
                callbackContext.error("Invalid action: " + action);
                return false;
        }
        return true;
    }

    // Opens the URL given as the first argument in a Custom Tab.
    private void open(CordovaArgs args, CallbackContext callbackContext) {
        // Launching the Custom Tab is posted to the UI thread, so execute returns before the URL
        // has even been read.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = args.getString(0);
                    if (!URLUtil.isValidUrl(url)) {
                        callbackContext.error("invalid url: " + url);
                        return;
                    }
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                    customTabsIntent.launchUrl(cordova.getContext(), Uri.parse(url));
                    callbackContext.success();
                } catch (Exception e) {
                    // Catches a JSONException from a missing first argument as well as any failure
                    // to launch the tab.
                    handleExceptionWithContext(e, callbackContext);
                }
            }
        });
    }

    private void handleExceptionWithContext(Exception e, CallbackContext callbackContext) {
        String msg = e.toString();
        Log.e(TAG, msg);
        callbackContext.error(msg);
        logErrorToWebview(msg);
    }

    private void handleExceptionWithoutContext(Exception e) {
        handleExceptionWithoutContext(e.toString());
    }

    private void handleExceptionWithoutContext(String msg) {
        Log.e(TAG, msg);
        if (instance != null) {
            instance.logErrorToWebview(msg);
        }
    }

    private void handleException(CallbackContext callbackContext, Exception e) {
        handleException(callbackContext, null, e);
    }

    private void handleException(CallbackContext callbackContext, String errorMsg) {
        handleException(callbackContext, errorMsg, null);
    }

    // An exception takes precedence over a plain message.
    private void handleException(CallbackContext callbackContext, String errorMsg, Exception e) {
        // If both errorMsg and e are null, nothing is reported.
        if (callbackContext != null) {
            if (e != null) {
                handleExceptionWithContext(e, callbackContext);
            } else if (errorMsg != null) {
                callbackContext.error(errorMsg);
            }
        } else {
            // Without a callback, the error only reaches the log and, through instance, the
            // WebView console.
            if (e != null) {
                handleExceptionWithoutContext(e);
            } else if (errorMsg != null) {
                handleExceptionWithoutContext(errorMsg);
            }
        }
    }

    private void sendPluginResultAndKeepCallback(JSONObject obj, CallbackContext callbackContext) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
        sendPluginResultAndKeepCallback(result, callbackContext);
    }

    private void sendPluginErrorAndKeepCallback(Exception e, CallbackContext callbackContext) {
        String errStr = e.toString();
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, errStr);
        sendPluginResultAndKeepCallback(result, callbackContext);
    }

    private void sendPluginResultAndKeepCallback(PluginResult result, CallbackContext callbackContext) {
        // Keeping the callback lets the same JavaScript callback receive more results later.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    private void logErrorToWebview(String msg) {
        Log.e(TAG, msg);
        executeGlobalJavascript("console.error(\"" + TAG + "[native]: " + escapeDoubleQuotes(msg) + "\")");
    }

    // Makes the text safe inside a double-quoted JavaScript string literal.
    private String escapeDoubleQuotes(String str) {
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again; for example a"b becomes a\"b.
        return str.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\"", "\\\"").replace("%22", "\\%22");
    }

    private void executeGlobalJavascript(final String js) {
        if (instance == null) {
            return;
        }
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The javascript: URL runs the code in the page's global scope.
                webView.loadUrl("javascript:" + js);
            }
        });
    }

}
