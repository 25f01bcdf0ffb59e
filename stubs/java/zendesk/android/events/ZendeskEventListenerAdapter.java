package zendesk.android.events;
public class ZendeskEventListenerAdapter {
  public void onUnreadMessageCountChanged(ZendeskEvent.UnreadMessageCountChanged e) {}
  public void onAuthenticationFailed(ZendeskEvent.AuthenticationFailed e) {}
  public void onFieldValidationFailed(ZendeskEvent.FieldValidationFailed e) {}
}
