package zendesk.android.messaging;
public abstract class MessagingDelegate { public boolean shouldHandleUrl(String url, UrlSource s) { return true; } }
