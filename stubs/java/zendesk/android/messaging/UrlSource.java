package zendesk.android.messaging;
public enum UrlSource { LINK_MESSAGE_ACTION, WEBVIEW_MESSAGE_ACTION, TEXT }
