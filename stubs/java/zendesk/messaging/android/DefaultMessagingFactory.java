// Stand-in for the Zendesk messaging SDK, which no registry here serves. Only what the app calls.
package zendesk.messaging.android;

import java.util.function.Consumer;

import zendesk.android.events.ZendeskEvent;
import zendesk.android.messaging.Messaging;
import zendesk.android.messaging.MessagingFactory;

public class DefaultMessagingFactory implements MessagingFactory {
    @Override
    public Messaging create(Consumer<ZendeskEvent> events) {
        return new Messaging(events);
    }
}
