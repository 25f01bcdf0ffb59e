package zendesk.messaging.android;
public class DefaultMessagingFactory {}
