package zendesk.android.messaging;
public interface Messaging { int getUnreadMessageCount(); void showMessaging(android.content.Context c); static void setDelegate(MessagingDelegate d) {} }
