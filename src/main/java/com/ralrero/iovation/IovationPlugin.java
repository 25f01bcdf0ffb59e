/*
 * Bridges two JavaScript actions to the FraudForceManager singleton: one returns a blackbox string
 * and one refreshes collected data. pluginInitialize reads the subscriber key and a network-calls
 * flag from the app's string and bool resources, then configures the manager on a worker thread.
 * Each action also runs on Cordova's thread pool and answers through its CallbackContext. Static
 * fields hold the plugin, activity and application context for those background tasks and the
 * static error handlers, and onDestroy clears them.
 */
package com.ralrero.iovation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.iovation.mobile.android.FraudForceConfiguration;
import com.iovation.mobile.android.FraudForceManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class IovationPlugin extends CordovaPlugin {
  protected static final String TAG = "IovationPlugin";
  protected static IovationPlugin instance;
  protected static Context applicationContext;
  private static Activity cordovaActivity;
  private static final String ACTION_GET_BLACK_BOX = "getBlackBox";
  private static final String ACTION_REFRESH = "refresh";

  /**
   * Resource names looked up at runtime in the host app's package, so the app supplies these
   * values in its own resources.
   */
  private static String subscriberKeyIdentifier = "iovation_subscriber_key";
  private static String enableNetworkCallsIdentifier = "iovation_enable_network_calls";

  @Override
  protected void pluginInitialize() {
    Log.d(TAG, "==> IovationPlugin initialize");
    instance = this;
    cordovaActivity = cordova.getActivity();
    applicationContext = cordovaActivity.getApplicationContext();
    final String packageName = cordovaActivity.getPackageName();
    final Resources resources = cordovaActivity.getResources();

    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        try {
          // getIdentifier returns 0 when a resource is missing, and getString or getBoolean on 0
          // throws Resources.NotFoundException, which the catch below reports.
          int subscriberKeyResourceId = resources.getIdentifier(subscriberKeyIdentifier, "string", packageName);
          int enableNetworkCallsResourceId = resources.getIdentifier(enableNetworkCallsIdentifier, "bool", packageName);

          String subscriberKey = resources.getString(subscriberKeyResourceId);
          boolean enableNetworkCalls = resources.getBoolean(enableNetworkCallsResourceId);

          FraudForceConfiguration configuration = new FraudForceConfiguration.Builder()
              .subscriberKey(subscriberKey).enableNetworkCalls(enableNetworkCalls).build();

          FraudForceManager.INSTANCE.initialize(configuration, applicationContext);

        } catch (Exception e) {
          // No JavaScript call is waiting on initialization, so failures go to logcat and the web
          // console instead of a callback.
          handleExceptionWithoutContext(e);
        }
      }
    });
  }

  @Override
  public void onDestroy() {
    // Clearing the statics releases the activity, and the null checks in
    // handleExceptionWithoutContext and executeGlobalJavascript then skip the web console.
    instance = null;
    applicationContext = null;
    cordovaActivity = null;

    super.onDestroy();
  }

  @Override
  public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
    if (ACTION_GET_BLACK_BOX.equals(action)) {
      this.getBlackBox(args, callbackContext);
    } else if (ACTION_REFRESH.equals(action)) {
      this.refresh(args, callbackContext);
    }

    return true;
  }

  private void getBlackBox(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        try {
          // Uses the application context set in pluginInitialize rather than the activity.
          String result = FraudForceManager.INSTANCE.getBlackbox(applicationContext);
          callbackContext.success(result);
        } catch (Exception e) {
          handleExceptionWithContext(e, callbackContext);
        }
      }
    });
  }

  private void refresh(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
    cordova.getThreadPool().execute(new Runnable() {
      public void run() {
        try {
          FraudForceManager.INSTANCE.refresh(applicationContext);
          callbackContext.success();
        } catch (Exception e) {
          handleExceptionWithContext(e, callbackContext);
        }
      }
    });
  }

  protected static void handleExceptionWithContext(Exception e, CallbackContext context) {
    String errorMessage = e.toString();
    Log.e(TAG, errorMessage);
    context.error(errorMessage);
  }

  protected static void handleExceptionWithoutContext(Exception e) {
    String errorMessage = e.toString();
    Log.e(TAG, errorMessage);

    // Reads the static once into a local, so onDestroy nulling it between the check and the call
    // cannot cause a NullPointerException.
    IovationPlugin currentInstance = instance;
    if (currentInstance != null) {
      currentInstance.logErrorToWebview(errorMessage);
    }
  }

  protected void logErrorToWebview(String errorMessage) {
    Log.e(TAG, errorMessage);
    // For a message containing bad "x", the injected script is
    // console.error("IovationPlugin[native]: bad \"x\"").
    executeGlobalJavascript("console.error(\"" + TAG + "[native]: " + escapeDoubleQuotes(errorMessage) + "\")");
  }

  // Makes the message safe to embed inside a double-quoted JavaScript string literal.
  private String escapeDoubleQuotes(String errorMessage) {
    // Backslashes are doubled first; if done after the quote step, the backslash added before each
    // quote would be doubled too and the quote would end the literal.
    return errorMessage.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r")
        .replace("\"", "\\\"").replace("%22", "\\%22");
  }

  private void executeGlobalJavascript(final String jsString) {
    Activity activity = cordovaActivity;
    if (activity == null) {
      return;
    }

    // Scripts are loaded on the UI thread because callers here run on thread-pool threads.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        webView.loadUrl("javascript:" + jsString);
      }
    });

  }

}
