package zendesk.android.internal;
public class ZendeskError { public static class FailedToInitialize extends Exception { } }
