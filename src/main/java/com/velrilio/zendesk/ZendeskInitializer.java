/*
 * Initializes the Zendesk SDK on the Cordova thread pool and keeps trying after network failures
 * until it succeeds, runs out of retries or is reset. The constructor tries at once if a validated
 * connection exists, and it also registers a network request whose callback tries again whenever a
 * network becomes validated. A one-permit semaphore allows only one initialization in flight; it
 * is released on failure and kept after success, so no later attempt starts. Either final outcome
 * stops monitoring and is passed to the ZendeskInitCallback.
 */
package com.velrilio.zendesk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import org.apache.cordova.CordovaInterface;

import retrofit2.HttpException;

import zendesk.android.Zendesk;
import zendesk.android.internal.ZendeskError;
import zendesk.messaging.android.DefaultMessagingFactory;

public class ZendeskInitializer {

    /**
     * Callback for initialization.
     */
    interface ZendeskInitCallback {
        void onZendeskInitSuccess(@NonNull Zendesk zendesk);

        void onZendeskInitFailure(@NonNull Throwable error);
    }

    private final ZendeskInitCallback initCallback;
    private final ConnectivityManager connectivity;
    private final Context context;
    private final Executor executor;
    private final String channelKey;

    private final Semaphore semaphore = new Semaphore(1);
    /**
     * Remaining retries after network failures, where each retryable failure consumes one.
     */
    private final AtomicInteger retries = new AtomicInteger(1);
    private final AtomicBoolean monitoring = new AtomicBoolean();

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(
                @NonNull Network network,
                @NonNull NetworkCapabilities capabilities
        ) {
            super.onCapabilitiesChanged(network, capabilities);
            // Only validated networks trigger an attempt, and the semaphore makes the call a no-op
            // while an attempt runs or after success.
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                tryInit();
            }
        }
    };

    ZendeskInitializer(
            CordovaInterface cordova,
            ZendeskInitCallback initCallback,
            String channelKey,
            int retries
    ) {
        this.initCallback = initCallback;
        connectivity = cordova.getContext().getSystemService(ConnectivityManager.class);
        context = cordova.getContext();
        executor = cordova.getThreadPool();
        this.channelKey = channelKey;
        this.retries.set(retries);
        // Without a validated connection, the first attempt waits for the network callback.
        if (isConnectionAvailable()) {
            tryInit();
        }
        startMonitor();
    }

    void onReset() {
        stopMonitor();
        // With zero retries, the next network failure reports failure instead of trying again.
        retries.set(0);
    }

    private boolean isCanRetry() {
        // Post-decrement: starting from 4, failures see 4, 3, 2 and 1 and retry, and the fifth
        // sees 0 and fails; the network request must also have been registered.
        return retries.getAndDecrement() > 0 && monitoring.get();
    }

    private void success(@NonNull Zendesk zendesk) {
        stopMonitor();
        initCallback.onZendeskInitSuccess(zendesk);
    }

    public void failure(@NonNull Throwable error) {
        stopMonitor();
        initCallback.onZendeskInitFailure(error);
    }

    private void tryInit() {
        // tryAcquire never blocks, so a call made while the permit is held does nothing.
        if (semaphore.tryAcquire()) {
            executor.execute(() ->
                    Zendesk.initialize(
                context.getApplicationContext(),
                channelKey,
                zendesk -> {
                    Log.d(ZendeskPlugin.TAG, "Initialization success zendesk = " + zendesk);
                    success(zendesk);
                },
                throwable -> {
                    // Released before deciding, so the retry below or a later network callback can
                    // acquire it.
                    semaphore.release();
                    if (isNetworkError(throwable)) {
                        if (isCanRetry()) {
                            // With no validated connection, the retry is left to the network
                            // callback, which still holds the permit free.
                            if (isConnectionAvailable()) {
                                tryInit();
                            }
                        } else {
                            failure(throwable);   // no retries left
                        }
                    } else {
                        failure(throwable);
                    }
                },
                new DefaultMessagingFactory()
        ));
        }
    }

    void startMonitor() {
        var request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .build();
        try {
            connectivity.requestNetwork(request, networkCallback);
            // Set only once requestNetwork succeeds, so if it throws, isCanRetry refuses every
            // retry.
            monitoring.set(true);
        } catch (Exception ignore) {
        }
    }

    public void stopMonitor() {
        try {
            // Unregistering a callback that is not registered throws IllegalArgumentException,
            // which is ignored so this can run more than once.
            connectivity.unregisterNetworkCallback(networkCallback);
        } catch (Exception ignore) {
        }
    }

    private boolean isConnectionAvailable() {
        var network = connectivity.getActiveNetwork();
        var capabilities = connectivity.getNetworkCapabilities(network);
        // Null capabilities, as when there is no active network, count as unavailable.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    static boolean isNetworkError(@NonNull Throwable error) {
        if (error instanceof ZendeskError.FailedToInitialize) {
            var cause = error.getCause();
            // SSLException is a subclass of IOException, so it is excluded explicitly; only I/O
            // and HTTP causes of an initialization failure count as retryable.
            return cause != null && !(cause instanceof SSLException) && (cause instanceof IOException || cause instanceof HttpException);
        }
        return false;
    }
}
