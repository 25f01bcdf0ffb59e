// Stand-in for the Zendesk messaging SDK, which no registry here serves. Only what the app calls.
package zendesk.android.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import zendesk.android.events.ZendeskEvent;

public class Messaging {
    /** The action of the intent that opens the messaging screen. */
    public static final String ACTION_SHOW_MESSAGING = "zendesk.messaging.android.SHOW_MESSAGING";

    private static volatile MessagingDelegate delegate;

    private final Consumer<ZendeskEvent> events;
    private final AtomicInteger unread = new AtomicInteger();

    public Messaging(Consumer<ZendeskEvent> events) {
        this.events = events;
    }

    public static void setDelegate(MessagingDelegate messagingDelegate) {
        delegate = messagingDelegate;
    }

    public int getUnreadMessageCount() {
        return unread.get();
    }

    /** Opens the messaging screen; the messages shown there count as read. */
    public void showMessaging(Context context) {
        Intent intent = new Intent(ACTION_SHOW_MESSAGING)
                .setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        unread.set(0);
        events.accept(new ZendeskEvent.UnreadMessageCountChanged(0));
    }
}
