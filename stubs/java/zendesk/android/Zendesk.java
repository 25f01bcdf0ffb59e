// Stand-in for the Zendesk messaging SDK, which no registry here serves. Only what the app calls.
package zendesk.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import zendesk.android.events.ZendeskEvent;
import zendesk.android.events.ZendeskEventListenerAdapter;
import zendesk.android.internal.ZendeskError;
import zendesk.android.messaging.Messaging;
import zendesk.android.messaging.MessagingFactory;

public final class Zendesk {
    private static final Pattern JWT = Pattern.compile("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*");

    private final List<ZendeskEventListenerAdapter> listeners = new CopyOnWriteArrayList<>();
    private final Messaging messaging;
    private volatile String user;

    private Zendesk(MessagingFactory factory) {
        messaging = factory.create(this::notifyListeners);
    }

    /** Answers on a background thread: a Zendesk for the channel, or why there is none. */
    public static void initialize(Context context, String channelKey, SuccessCallback<Zendesk> success,
            FailureCallback<Throwable> failure, MessagingFactory factory) {
        new Thread(() -> {
            if (channelKey == null || channelKey.trim().isEmpty()) {
                failure.onFailure(new ZendeskError.FailedToInitialize(
                        new IllegalArgumentException("channel key is blank")));
            } else if (!isOnline(context)) {
                failure.onFailure(new ZendeskError.FailedToInitialize(
                        new IOException("no validated network")));
            } else {
                success.onSuccess(new Zendesk(factory));
            }
        }, "zendesk-init").start();
    }

    private static boolean isOnline(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /** Logs in with a JWT (three dot-separated base64url parts); success gets its decoded payload. */
    public void loginUser(String jwt, SuccessCallback<String> success, FailureCallback<Throwable> failure) {
        String payload = null;
        // Here only the token's shape and base64url encoding are checked and nothing is sent
        // anywhere, whereas the real SDK has Zendesk's servers authenticate the JWT.
        if (jwt != null && JWT.matcher(jwt).matches()) {
            try {
                Base64.getUrlDecoder().decode(jwt.split("\\.")[0]);
                payload = new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException badBase64) {
                payload = null;
            }
        }
        if (payload == null) {
            Throwable error = new IllegalArgumentException("not a JWT: expected three dot-separated base64url parts");
            notifyListeners(new ZendeskEvent.AuthenticationFailed(error));
            failure.onFailure(error);
            return;
        }
        user = payload;
        success.onSuccess(payload);
    }

    public void logoutUser(SuccessCallback<Void> success, FailureCallback<Throwable> failure) {
        if (user == null) {
            failure.onFailure(new IllegalStateException("no user is logged in"));
            return;
        }
        user = null;
        success.onSuccess(null);
    }

    public Messaging getMessaging() {
        return messaging;
    }

    public void addEventListener(ZendeskEventListenerAdapter listener) {
        listeners.add(listener);
    }

    public void removeEventListener(ZendeskEventListenerAdapter listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(ZendeskEvent event) {
        for (ZendeskEventListenerAdapter listener : listeners) {
            listener.onEvent(event);
        }
    }
}
