package zendesk.android;
import android.content.Context;
public class Zendesk {
    public interface Cb<T> { void on(T t); }
    public static void initialize(Context c, String k, Cb<Zendesk> s, Cb<Throwable> f, Object factory) { s.on(new Zendesk()); }
    public void loginUser(String jwt, Cb<Object> s, Cb<Throwable> f) {}
    public void logoutUser(Cb<Object> s, Cb<Throwable> f) {}
    public zendesk.android.messaging.Messaging getMessaging() { return null; }
    public void addEventListener(Object l) {}
    public void removeEventListener(Object l) {}
}
