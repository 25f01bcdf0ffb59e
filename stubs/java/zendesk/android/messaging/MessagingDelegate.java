// Stand-in for the Zendesk messaging SDK, which no registry here serves. Only what the app calls.
package zendesk.android.messaging;

public interface MessagingDelegate {
    /** Asked when a link is tapped; true lets the SDK open it. */
    boolean shouldHandleUrl(String url, UrlSource source);
}
