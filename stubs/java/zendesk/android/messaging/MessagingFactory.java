// Stand-in for the Zendesk messaging SDK, which no registry here serves. Only what the app calls.
package zendesk.android.messaging;

import java.util.function.Consumer;

import zendesk.android.events.ZendeskEvent;

public interface MessagingFactory {
    /** Builds the messaging part; it reports its events through the given sink. */
    Messaging create(Consumer<ZendeskEvent> events);
}
