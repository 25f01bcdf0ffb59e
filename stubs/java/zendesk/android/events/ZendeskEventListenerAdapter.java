// Stand-in for the Zendesk messaging SDK, which no registry here serves. Only what the app calls.
package zendesk.android.events;

/** Dispatches each event to its own method; override the ones wanted. */
public class ZendeskEventListenerAdapter {
    public void onEvent(ZendeskEvent event) {
        if (event instanceof ZendeskEvent.UnreadMessageCountChanged) {
            onUnreadMessageCountChanged((ZendeskEvent.UnreadMessageCountChanged) event);
        } else if (event instanceof ZendeskEvent.AuthenticationFailed) {
            onAuthenticationFailed((ZendeskEvent.AuthenticationFailed) event);
        } else if (event instanceof ZendeskEvent.FieldValidationFailed) {
            onFieldValidationFailed((ZendeskEvent.FieldValidationFailed) event);
        }
    }

    public void onUnreadMessageCountChanged(ZendeskEvent.UnreadMessageCountChanged event) {
    }

    public void onAuthenticationFailed(ZendeskEvent.AuthenticationFailed event) {
    }

    public void onFieldValidationFailed(ZendeskEvent.FieldValidationFailed event) {
    }
}
