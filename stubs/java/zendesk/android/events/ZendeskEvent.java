package zendesk.android.events;
public class ZendeskEvent {
  public static class UnreadMessageCountChanged { public int getCurrentUnreadCount() { return 0; } }
  public static class AuthenticationFailed { public Throwable getError() { return null; } }
  public static class FieldValidationFailed { public java.util.List<Throwable> getErrors() { return null; } }
}
