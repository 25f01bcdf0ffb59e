/*
 * Connects Cordova to the Zendesk messaging SDK. The initialize action reads the channel key and
 * retry count from string resources and starts a ZendeskInitializer, which reports back through
 * onZendeskInitSuccess or onZendeskInitFailure. Success stores the Zendesk instance that event
 * subscription, login, logout and showing the chat require. The subscription keeps one JavaScript
 * callback open and routes unread-count, authentication, field-validation and link-tap events to
 * it as JSON objects keyed by eventName. onReset drops both pending callbacks, stops a waiting
 * initializer and detaches the listener and delegate, so initialization must be run again
 * afterwards.
 */
package com.velrilio.zendesk;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import zendesk.android.Zendesk;
import zendesk.android.events.ZendeskEvent;
import zendesk.android.events.ZendeskEventListenerAdapter;
import zendesk.android.messaging.Messaging;
import zendesk.android.messaging.MessagingDelegate;
import zendesk.android.messaging.UrlSource;
import zendesk.messaging.android.push.PushNotifications;

public class ZendeskPlugin
        extends CordovaPlugin
        implements ZendeskInitializer.ZendeskInitCallback {

    static final String TAG = "ZendeskPlugin";

    private static final String ACTION_INITIALIZE = "initialize";
    private static final String ACTION_SUBSCRIBE_FOR_EVENTS = "subscribeForEvents";
    private static final String ACTION_LOGIN_USER = "loginUser";
    private static final String ACTION_SETUP_PUSH_TOKEN = "setupPushToken";
    private static final String ACTION_LOGOUT_USER = "logoutUser";
    private static final String ACTION_SHOW_CHAT = "showChat";
    private static final String ACTION_CLOSE_CHAT = "closeChat";
    private static final String RES_NAME_CHANNEL_KEY = "zendesk_plugin_channel_key";
    private static final String RES_NAME_RETRIES_KEY = "zendesk_plugin_retries_key";
    private static final String EVENT_NAME_USER_TAP_LINK = "UserTapsLink";
    private static final String EVENT_NAME_UNREAD_COUNT = "UnreadMessageCountChanged";
    private static final String EVENT_NAME_AUTH_FAILED = "AuthenticationFailed";
    private static final String EVENT_NAME_FIELD_VALIDATION_FAILED = "FieldValidationFailed";
    private static final String EVENT_KEY_NAME = "eventName";
    private static final String EVENT_KEY_ERROR = "error";
    private static final String EVENT_KEY_COUNT = "count";
    private static final String EVENT_KEY_SOURCE = "source";
    private static final String EVENT_KEY_LINK = "link";
    private static final int DEFAULT_RETRIES = 4;

    /**
     * Holds this plugin while it is live, between pluginInitialize and onDestroy; console logging
     * to the page runs only while it is set.
     */
    private final AtomicReference<ZendeskPlugin> instance = new AtomicReference<>();

    /**
     * Set only by a successful initialization; while it is null, actions that need the SDK fail
     * with a Not Initialised error.
     */
    private final AtomicReference<Zendesk> zendesk = new AtomicReference<>();
    /**
     * The single event subscriber; a new subscription replaces it, and events are dropped while it
     * is null.
     */
    private final AtomicReference<CallbackContext> callbackEvents = new AtomicReference<>();

    private final AtomicReference<ZendeskInitializer> initializer = new AtomicReference<>();
    /**
     * Pending reply for initialize, answered once and then cleared.
     */
    private final AtomicReference<CallbackContext> callbackInit = new AtomicReference<>();

    private final ZendeskEventListenerAdapter eventListener = new ZendeskEventListenerAdapter() {
        @Override
        public void onUnreadMessageCountChanged(@NonNull ZendeskEvent.UnreadMessageCountChanged event) {
            super.onUnreadMessageCountChanged(event);
            sendUnreadCountEventWithCount(event.getCurrentUnreadCount());
        }

        @Override public void onAuthenticationFailed(@NonNull ZendeskEvent.AuthenticationFailed event) {
            super.onAuthenticationFailed(event);
            sendNamedErrorEvent(EVENT_NAME_AUTH_FAILED, event.getError().getMessage());
        }

        @Override public void onFieldValidationFailed(@NonNull ZendeskEvent.FieldValidationFailed event) {
            super.onFieldValidationFailed(event);
            // Joins every message with a trailing separator, so messages A and B give the text A;
            // B; followed by a space.
            StringBuilder buff = new StringBuilder();
            for (var err : event.getErrors()) {
                buff.append(err.getMessage()).append("; ");
            }
            sendNamedErrorEvent(EVENT_NAME_FIELD_VALIDATION_FAILED, buff.toString());
        }
    };

    private final MessagingDelegate messagingDelegate = new MessagingDelegate() {
        @Override public boolean shouldHandleUrl(@NonNull String url, @NonNull UrlSource source) {
            sendTapLinkEventForURL(url, source);
            // Every URL is reported to JavaScript and true is returned to the SDK for all of them.
            return true;
        }
    };

    @Override
    protected void pluginInitialize() {
        Log.d(TAG, "==> initialize");
        instance.set(this);
    }

    @Override
    public void onDestroy() {
        instance.set(null);
        // onReset releases the event listener, the global delegate and a waiting initializer's
        // network callback, which would otherwise keep this plugin alive, and clears both fields.
        onReset();
        super.onDestroy();
    }

    @Override
    public void onReset() {
        super.onReset();

        // Clearing the init reply first means a result that still arrives finds no callback and is
        // only written to the page console.
        callbackEvents.set(null);
        callbackInit.set(null);

        var init = initializer.get();
        if (init != null) {
            // Stops the network monitor and zeroes retries, so a pending attempt ends instead of
            // retrying.
            init.onReset();
            initializer.set(null);
        }

        var ref = zendesk.get();
        if (ref != null) {
            // The SDK calls run on the worker pool with the instance captured before the field is
            // cleared below.
            cordova.getThreadPool().execute(() -> {
                ref.removeEventListener(eventListener);
                Messaging.setDelegate(null);
            });
        }
        zendesk.set(null);
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callback) {
        Log.d(TAG, " execute.action = " + action);
        switch (action) {
            case ACTION_INITIALIZE: {
                initialize(callback);
                break;
            }
            case ACTION_SUBSCRIBE_FOR_EVENTS: {
                subscribeEvents(callback);
                break;
            }
            case ACTION_LOGIN_USER: {
                loginUser(args, callback);
                break;
            }
            case ACTION_SETUP_PUSH_TOKEN: {
                setupPushToken(args, callback);
                break;
            }
            case ACTION_LOGOUT_USER: {
                logoutUser(callback);
                break;
            }
            case ACTION_SHOW_CHAT: {
                showChat(callback);
                break;
            }
            case ACTION_CLOSE_CHAT: {
                closeChat(callback);
                break;
            }
        }
        // Every action is reported as handled, including names matched by no case, which get no
        // reply at all.
        return true;
    }

    private void initialize(CallbackContext callback) {
        String key = getChannelKey();
        if (key == null) {
            callback.error("Token does not exist");
            return;
        }
        // Stored before the initializer is built because its constructor may already start an
        // attempt whose result looks up this reply.
        callbackInit.set(callback);
        initializer.set(new ZendeskInitializer(cordova, this, key, getRetries()));
    }

    @Nullable
    private String getChannelKey() {
        Context context = cordova.getContext();
        int res = context.getResources().getIdentifier(
                RES_NAME_CHANNEL_KEY,
                "string",
                context.getPackageName()
        );
        // getIdentifier returns 0 when the app package has no string resource of that name, and
        // that case becomes null.
        return res == 0 ? null : context.getResources().getString(res);
    }

    private int getRetries() {
        Context context = cordova.getContext();
        int res = context.getResources().getIdentifier(
                RES_NAME_RETRIES_KEY,
                "string",
                context.getPackageName()
        );
        // A missing resource, or one that does not parse as an integer such as the text four,
        // falls back to 4.
        if (res == 0) {
            return DEFAULT_RETRIES;
        }
        else {
            try {
                return Integer.parseInt(context.getResources().getString(res));
            } catch (Exception e) {
                return DEFAULT_RETRIES;
            }
        }
    }

    private void subscribeEvents(CallbackContext callback) {
        // Stored before the check, so it replaces the previous subscriber even when the SDK is not
        // initialized.
        callbackEvents.set(callback);

        var zd = zendesk.get();
        if (zd != null) {
            cordova.getThreadPool().execute(() -> {
                // The current unread count is sent first, so the page has a value before any
                // change event arrives.
                sendUnreadCountEventWithCount(zd.getMessaging().getUnreadMessageCount());
                zd.addEventListener(eventListener);
                Messaging.setDelegate(messagingDelegate);
            });
        } else {
            handleException("ZenDesk.subscribeForUnreadCount failed. Not Initialised", callback);
        }
    }

    private void loginUser(CordovaArgs args, CallbackContext callback) {
        var z = zendesk.get();
        if (z != null) {
            cordova.getThreadPool().execute(() -> {
                String jwt;
                try {
                    // The first argument is used as the JWT; a missing argument ends with the
                    // Invalid argument error.
                    jwt = args.getString(0);
                    z.loginUser(
                            jwt,
                            o -> callback.success(),
                            err -> handleException(err, callback)
                    );
                } catch (JSONException e) {
                    handleException("ZenDesk.loginUser failed. Invalid argument", callback);
                }
            });
        } else {
            handleException("ZenDesk.loginUser failed. Not Initialised", callback);
        }
    }

    private void setupPushToken(CordovaArgs args, CallbackContext callback) {
        // Needs no initialized instance; any failure, including a missing token argument, is
        // returned as an error.
        cordova.getThreadPool().execute(() -> {
            try {
                String token = args.getString(0);
                PushNotifications.updatePushNotificationToken(token);
                callback.success();
            } catch (Exception err) {
                handleException(err, callback);
            }
        });
    }

    private void logoutUser(CallbackContext callback) {
        var z = zendesk.get();
        if (z != null) {
            cordova.getThreadPool().execute(() ->
                z.logoutUser(
                        unit -> callback.success(),
                        err -> handleException(err, callback)
                )
            );
        } else {
            handleException("ZenDesk.logoutUser failed. Not Initialised", callback);
        }
    }

    private void showChat(CallbackContext callback) {
        var z = zendesk.get();
        if (z != null) {
            cordova.getThreadPool().execute(() -> {
                // Opens the messaging screen with the Cordova context and replies success without
                // waiting for it to appear.
                z.getMessaging().showMessaging(cordova.getContext());
                callback.success();
            });
        } else {
            handleException("ZenDesk.showController failed. Not Initialised", callback);
        }
    }

    private void closeChat(CallbackContext callback) {
        // Nothing is closed here; the call only replies success.
        callback.success();
    }

    private void handleException(Object exception, CallbackContext callback) {
        // Strings and throwables alike are reduced to their toString text for the log and the
        // error reply.
        String message = exception.toString();
        Log.e(TAG, message);
        if (callback != null) {
            callback.error(message);
        } else {
            logErrorToWebView(message);
        }
    }

    private void logErrorToWebView(String error) {
        final String js = "console.error(\"" + TAG + "[native]: " + escapeDoubleQuotes(error) + "\")";
        executeGlobalJavascript(js);
    }

    private void executeGlobalJavascript(final String jsString) {
        if (instance.get() != null) {
            cordova.getActivity().runOnUiThread(() ->
                webView.loadUrl("javascript:" + jsString)
            );
        }
    }

    private static String escapeDoubleQuotes(String error) {
        // Backslashes are doubled before quotes are escaped, since the reverse order would double
        // the added backslashes too; in this order x"y\z becomes x\"y\\z.
        return error
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("%22", "\\%22");
    }

    private void sendEvent(JSONObject data) {
        var ref = callbackEvents.get();
        if (ref != null) {
            var result = new PluginResult(PluginResult.Status.OK, data);
            // Keeping the callback lets every later event reach the same JavaScript success
            // handler.
            result.setKeepCallback(true);
            ref.sendPluginResult(result);
        }
    }

    private void sendUnreadCountEventWithCount(int count) {
        try {
            JSONObject data = new JSONObject();
            data.put(EVENT_KEY_NAME, EVENT_NAME_UNREAD_COUNT);
            data.put(EVENT_KEY_COUNT, count);
            sendEvent(data);
        } catch (JSONException ignore) {
        }
    }

    private void sendNamedErrorEvent(String eventName, String errorMessage) {
        try {
            JSONObject data = new JSONObject();
            data.put(EVENT_KEY_NAME, eventName);
            // The error key is left out when the message is null or empty, so only eventName is
            // sent.
            if (errorMessage != null && !errorMessage.isEmpty()) {
                data.put(EVENT_KEY_ERROR, errorMessage);
            }
            sendEvent(data);
        } catch (JSONException ignore) {
        }
    }

    private void sendTapLinkEventForURL(String url, UrlSource source) {
        String srcName = source2String(source);
        try {
            JSONObject data = new JSONObject();
            data.put(EVENT_KEY_NAME, EVENT_NAME_USER_TAP_LINK);
            data.put(EVENT_KEY_SOURCE, srcName);
            data.put(EVENT_KEY_LINK, url);
            sendEvent(data);
        } catch (JSONException ignore) {
        }
    }

    private static String source2String(@NonNull UrlSource source) {
        switch (source) {
            case LINK_MESSAGE_ACTION:
                return "messageAction";
            case WEBVIEW_MESSAGE_ACTION:
                return "webViewMessageAction";
            default:
                // Other sources use their enum name lower-cased with a fixed locale, so the result
                // does not depend on the device language.
                return source.name().toLowerCase(Locale.ENGLISH);
        }
    }

    /*
     * Initialization
     */
    @Override
    public void onZendeskInitSuccess(@NonNull Zendesk zendesk) {
        this.zendesk.set(zendesk);
        // The initializer has already stopped its monitor before calling back, so only the
        // reference is dropped.
        initializer.set(null);
        var ref = callbackInit.get();
        if (ref != null) {
            ref.success();
            callbackInit.set(null);
        } else {
            // With no pending reply, as after a reset, the outcome is written to the page console
            // instead.
            logErrorToWebView("Zendesk init callback not found");
        }
    }

    @Override
    public void onZendeskInitFailure(@NonNull Throwable error) {
        // Clears any earlier instance, so SDK actions report Not Initialised after a failed
        // attempt.
        zendesk.set(null);
        initializer.set(null);
        var ref = callbackInit.get();
        if (ref != null) {
            ref.error(error.toString());
            callbackInit.set(null);
        } else {
            logErrorToWebView("Zendesk init callback not found. Init Error = " + error);
        }
    }
}
