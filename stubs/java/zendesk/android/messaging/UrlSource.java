// Stand-in for the Zendesk messaging SDK, which no registry here serves. Only what the app calls.
package zendesk.android.messaging;

/** Where a link tapped in the conversation came from. */
public enum UrlSource {
    TEXT,
    IMAGE,
    FILE,
    CAROUSEL,
    LINK_MESSAGE_ACTION,
    WEBVIEW_MESSAGE_ACTION
}
