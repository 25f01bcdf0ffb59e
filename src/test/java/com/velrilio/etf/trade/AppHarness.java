package com.velrilio.etf.trade;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Does the host's part: starts the app as Android would and calls plugins as a page's cordova.exec does. */
public final class AppHarness {
    private AppHarness() {
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        try {
            // WorkManager keeps its instance in statics, which outlive each test's application.
            for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
                Field field = WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            // So does androidx.startup's AppInitializer, which would skip WorkManager's initializer.
            Field initializer = AppInitializer.class.getDeclaredField("sInstance");
            initializer.setAccessible(true);
            initializer.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "com.velrilio.etf.trade.androidx-startup");
        ActivityController<MainActivity> controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
        controller.setup();
        idle();
        return controller;
    }

    public static MainActivity start() {
        return launch(null).get();
    }

    /** Sets whether the device's active network is validated, as Android reports it. */
    public static void network(boolean validated) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities(validated));
    }

    public static NetworkCapabilities capabilities(boolean validated) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        return capabilities;
    }

    public static CordovaWebView webView(MainActivity activity) {
        try {
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int callbackIds;

    /** Calls the plugin registered under the feature name, as PluginManager.exec does for cordova.exec. */
    public static Call exec(MainActivity activity, String service, String action, String argsJson) {
        CordovaWebView webView = webView(activity);
        Call call = new Call(service + ++callbackIds, webView);
        try {
            webView.getPluginManager().getPlugin(service).execute(action, argsJson, call);
        } catch (Exception e) {
            call.error(e.toString());
        }
        return call;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A callback that keeps every result it is sent, kept-callback results included. */
    public static final class Call extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Call(String callbackId, CordovaWebView webView) {
            super(callbackId, webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
            super.sendPluginResult(result);
        }

        public PluginResult await() {
            return await(1);
        }

        public PluginResult await(int count) {
            long deadline = System.currentTimeMillis() + 10_000;
            while (results.size() < count && System.currentTimeMillis() < deadline) {
                idle();
            }
            idle();
            return results.size() < count ? null : results.get(count - 1);
        }
    }
}
