// Stand-in for the Zendesk messaging SDK, which no registry here serves. Only what the app calls.
package zendesk.android.events;

import java.util.List;

/**
 * Three event types, each keeping the one value passed to its constructor and returning it
 * unchanged.
 */
public abstract class ZendeskEvent {
    public static final class UnreadMessageCountChanged extends ZendeskEvent {
        private final int count;

        public UnreadMessageCountChanged(int count) {
            this.count = count;
        }

        public int getCurrentUnreadCount() {
            return count;
        }
    }

    public static final class AuthenticationFailed extends ZendeskEvent {
        private final Throwable error;

        public AuthenticationFailed(Throwable error) {
            this.error = error;
        }

        public Throwable getError() {
            return error;
        }
    }

    public static final class FieldValidationFailed extends ZendeskEvent {
        private final List<Throwable> errors;

        public FieldValidationFailed(List<Throwable> errors) {
            this.errors = errors;
        }

        public List<Throwable> getErrors() {
            return errors;
        }
    }
}
