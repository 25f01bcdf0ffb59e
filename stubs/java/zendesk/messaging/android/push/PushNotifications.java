package zendesk.messaging.android.push;
public class PushNotifications { public static void updatePushNotificationToken(String t) {} }
