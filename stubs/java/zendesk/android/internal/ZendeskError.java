// Stand-in for the Zendesk messaging SDK, which no registry here serves. Only what the app calls.
package zendesk.android.internal;

public abstract class ZendeskError extends Exception {
    ZendeskError(String message, Throwable cause) {
        super(message, cause);
    }

    /** Initialization failed; the cause tells why (an IOException when the network is missing). */
    public static final class FailedToInitialize extends ZendeskError {
        public FailedToInitialize(Throwable cause) {
            super("Failed to initialize: " + cause.getMessage(), cause);
        }
    }
}
