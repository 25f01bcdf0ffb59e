// Stand-in for the Zendesk messaging SDK, which no registry here serves. Only what the app calls.
package zendesk.messaging.android.push;

public final class PushNotifications {
    private static volatile String token;

    private PushNotifications() {
    }

    /** Keeps the device's push token for the messaging service. */
    public static void updatePushNotificationToken(String pushToken) {
        if (pushToken == null || pushToken.trim().isEmpty()) {
            throw new IllegalArgumentException("push token is blank");
        }
        token = pushToken;
    }
}
