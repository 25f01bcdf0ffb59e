/*
 * Exercises ZendeskPlugin's Cordova actions: initialize, the event subscription, chat, login and
 * logout, the push token, and retrying initialize while the network is not validated. Each test
 * sets the network state through AppHarness before starting the activity. Tests wait with settle
 * because Zendesk.initialize answers on a background thread. Private and static state (the
 * plugin's event listener, the messaging delegate, the push token) is read by reflection through
 * field.
 */
package com.velrilio.zendesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.velrilio.etf.trade.AppHarness;
import com.velrilio.etf.trade.MainActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zendesk.android.events.ZendeskEvent;
import zendesk.android.events.ZendeskEventListenerAdapter;
import zendesk.android.messaging.Messaging;
import zendesk.android.messaging.MessagingDelegate;
import zendesk.android.messaging.UrlSource;
import zendesk.messaging.android.push.PushNotifications;

@RunWith(RobolectricTestRunner.class)
public class ZendeskPluginTest {
    private static final int OK = PluginResult.Status.OK.ordinal();
    /**
     * Set by start, which every test calls first; exec and plugin act on it.
     */
    private MainActivity activity;

    @Test
    public void initializesOnlineAndForwardsEventsToTheKeptCallback() throws Exception {
        start(true);
        assertEquals("ZenDesk.subscribeForUnreadCount failed. Not Initialised",
                exec("subscribeForEvents", "[]").await().getStrMessage());
        assertEquals(OK, exec("initialize", "[]").await().getStatus());

        AppHarness.Call events = exec("subscribeForEvents", "[]");
        // The first event on subscribing is the unread count, zero here.
        assertEquals("{\"eventName\":\"UnreadMessageCountChanged\",\"count\":0}", events.await().getMessage());
        assertTrue(events.results.get(0).getKeepCallback());

        assertEquals(OK, exec("showChat", "[]").await().getStatus());
        // showChat starts an activity with Messaging's show-messaging action, which the activity's
        // shadow records.
        assertEquals(Messaging.ACTION_SHOW_MESSAGING, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("UnreadMessageCountChanged", event(events, 2).getString("eventName"));
        assertEquals(OK, exec("closeChat", "[]").await().getStatus());

        // A malformed token fails Zendesk.loginUser and also notifies the listeners. The error
        // therefore arrives twice: as this call's error, and as an AuthenticationFailed event
        // whose error text ends that message.
        String error = exec("loginUser", "[\"not-a-jwt\"]").await().getStrMessage();
        assertTrue(error, error.contains("not a JWT"));
        JSONObject failed = event(events, 3);
        assertEquals("AuthenticationFailed", failed.getString("eventName"));
        assertTrue(error.endsWith(failed.getString("error")));

        var listener = (ZendeskEventListenerAdapter) field(ZendeskPlugin.class, plugin(), "eventListener");
        // The listener is called directly with two errors. The event's error joins their messages,
        // each followed by "; ".
        listener.onFieldValidationFailed(new ZendeskEvent.FieldValidationFailed(
                List.of(new Exception("A"), new Exception("B"))));
        assertEquals("{\"eventName\":\"FieldValidationFailed\",\"error\":\"A; B; \"}", events.await(4).getMessage());

        // What the chat screen does when a link is tapped: it asks the delegate that subscribe set.
        var delegate = (MessagingDelegate) field(Messaging.class, null, "delegate");
        assertTrue(delegate.shouldHandleUrl("https://example.com/a", UrlSource.LINK_MESSAGE_ACTION));
        // Only the link from a message action is checked to be handled; this image tap is checked
        // just for the source name it reports.
        delegate.shouldHandleUrl("https://example.com/b", UrlSource.IMAGE);
        JSONObject tap = event(events, 5);
        assertEquals("UserTapsLink", tap.getString("eventName"));
        assertEquals("messageAction", tap.getString("source"));
        assertEquals("https://example.com/a", tap.getString("link"));
        assertEquals("image", event(events, 6).getString("source"));
    }

    @Test
    public void logsInAndOutAndHandsOnThePushToken() throws Exception {
        start(true);
        assertEquals(OK, exec("initialize", "[]").await().getStatus());
        // A token of three base64url parts logs in. A logout then clears the user, so a second
        // logout finds none.
        assertEquals(OK, exec("loginUser", "[\"eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJ1c2VyLTEifQ.c2ln\"]").await().getStatus());
        assertEquals(OK, exec("logoutUser", "[]").await().getStatus());
        assertTrue(exec("logoutUser", "[]").await().getStrMessage().contains("no user is logged in"));

        assertEquals(OK, exec("setupPushToken", "[\"push-token-1\"]").await().getStatus());
        // The blank token is refused, so after settling the stored push token is still the first
        // one.
        assertTrue(exec("setupPushToken", "[\" \"]").await().getStrMessage().contains("push token is blank"));
        settle();
        assertEquals("push-token-1", field(PushNotifications.class, null, "token"));
    }

    @Test
    public void initializesOfflineOnceAValidatedNetworkIsReported() {
        start(false);
        AppHarness.Call init = exec("initialize", "[]");
        settle();
        // The attempt fails while the network is unvalidated, yet the call stays unanswered: the
        // plugin waits for a network report instead of failing it.
        assertTrue(init.results.isEmpty());

        AppHarness.network(true);
        reportValidatedNetwork();
        assertEquals(OK, init.await().getStatus());
        // Once initialize succeeds, no network callback stays registered.
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void reportsFailedToInitializeWhenTheRetriesRunOut() {
        start(false);
        AppHarness.Call init = exec("initialize", "[]");
        // zendesk_plugin_retries_key is 3: three network failures are retried, the fourth is reported.
        for (int i = 0; i < 3; i++) {
            reportValidatedNetwork();
        }
        // The network never becomes validated here, so every report sets off another attempt that
        // Zendesk.initialize fails as offline.
        assertTrue(init.results.isEmpty());
        reportValidatedNetwork();
        String error = init.await().getStrMessage();
        assertTrue(error, error.startsWith("zendesk.android.internal.ZendeskError$FailedToInitialize"));
    }

    private void start(boolean validated) {
        AppHarness.network(validated);
        activity = AppHarness.start();
    }

    private AppHarness.Call exec(String action, String args) {
        return AppHarness.exec(activity, "ZendeskPlugin", action, args);
    }

    private Object plugin() {
        return AppHarness.webView(activity).getPluginManager().getPlugin("ZendeskPlugin");
    }

    /**
     * Waits for result number n of the kept subscription, checks that the callback is still kept,
     * and parses its JSON message.
     */
    private static JSONObject event(AppHarness.Call events, int n) throws Exception {
        PluginResult result = events.await(n);
        assertTrue(result.getKeepCallback());
        return new JSONObject(result.getMessage());
    }

    private static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    // What the system does when a validated network shows up: it tells the registered callbacks.
    private static void reportValidatedNetwork() {
        ConnectivityManager cm = connectivity();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), AppHarness.capabilities(true));
        }
        settle();
    }

    // Lets the initialize attempt running on background threads finish.
    private static void settle() {
        for (int i = 0; i < 40; i++) {
            AppHarness.idle();
        }
    }

    /**
     * A null target reads a static field, as for Messaging.delegate and PushNotifications.token.
     */
    private static Object field(Class<?> owner, Object target, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
