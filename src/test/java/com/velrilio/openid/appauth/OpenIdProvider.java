/*
 * Stands up the OpenID provider that AppAuthPluginTest signs in against and plays the browser's
 * part of the sign-in. start launches one static MockOAuth2Server over HTTPS and registers a fake
 * browser package. browse waits through awaitBrowser for the activity to start
 * AuthorizationManagementActivity, drives that activity and hands its result back. stop shuts the
 * server down, so the next start builds a new one.
 */
package com.velrilio.openid.appauth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.velrilio.etf.trade.AppHarness;
import com.velrilio.etf.trade.R;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.openid.appauth.AuthorizationManagementActivity;
import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.OAuth2Config;
import no.nav.security.mock.oauth2.http.MockWebServerWrapper;
import no.nav.security.mock.oauth2.http.Ssl;
import no.nav.security.mock.oauth2.token.OAuth2TokenProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The OpenID provider the app's discovery URL names, served by mock-oauth2-server, and a browser for it. */
public final class OpenIdProvider {
    private static MockOAuth2Server server;

    private OpenIdProvider() {
    }

    /**
     * Starts the provider, unless it runs, over HTTPS on the discovery URL's port, makes HttpsURLConnection
     * trust its certificate, and installs a browser in the running application. Call inside a Robolectric test.
     */
    public static synchronized void start() throws Exception {
        if (server == null) {
            Ssl ssl = new Ssl();
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust manager is built from the mock server's own keystore, so connections
            // accept the certificate that server presents.
            trust.init(ssl.getSslKeystore().getKeyStore());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            // The default factory reaches every HttpsURLConnection opened afterwards in the JVM,
            // both the app's discovery request and browse's request to the authorization endpoint.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            // Interactive login is off (the first false), so the authorization endpoint redirects
            // at once without a login page; browse's single request relies on this.
            server = new MockOAuth2Server(new OAuth2Config(false, null, null, false, new OAuth2TokenProvider(),
                    Set.of(), new MockWebServerWrapper(ssl)));
            String discovery = RuntimeEnvironment.getApplication().getString(R.string.appauth_plugin_discovery_url);
            // The server listens on localhost at the discovery URL's own port, so the app's
            // configured discovery URL reaches it unchanged.
            server.start(InetAddress.getByName("localhost"), URI.create(discovery).getPort());
        }
        // AppAuth takes a package whose activity views http and https links with no host as a browser.
        var packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // This part runs on every call, outside the null check, because Robolectric gives each
        // test a fresh application and package manager.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "test.browser";
        // AppAuth reads the signatures of candidate browser packages, so the fake package needs at
        // least one.
        browser.signatures = new Signature[] {new Signature("00")};
        packages.installPackage(browser);
        ComponentName activity = new ComponentName(browser.packageName, "test.browser.Browser");
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(activity, filter);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.shutdown();
            server = null;
        }
    }

    /**
     * Does the browser's part of the sign-in the activity started: AuthorizationManagementActivity opens the
     * browser, which asks the provider's authorization endpoint and hands its redirect back (or, signIn false,
     * the user backs out); the management activity's result goes to the activity. Returns the request URI.
     */
    public static Uri browse(Activity activity, boolean signIn) throws Exception {
        ShadowActivity.IntentForResult started = awaitBrowser(activity);
        // setup runs the activity through its first resume, which launches the browser intent;
        // pausing it then mimics leaving for the browser.
        ActivityController<AuthorizationManagementActivity> manager =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, started.intent).setup().pause();
        // Taken from the starts kept for results too, so that a later flow waits for its own start.
        Uri request = shadowOf(manager.get()).getNextStartedActivityForResult().intent.getData();
        if (signIn) {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.toString()).openConnection();
            // Redirects are not followed, so the Location header, the app's redirect URI carrying
            // the authorization response, can be handed back instead.
            connection.setInstanceFollowRedirects(false);
            Uri redirect = Uri.parse(connection.getHeaderField("Location"));
            // The new intent carries the response, so the next resume completes the authorization.
            // Without it, that resume finds no response and AppAuth reports the flow as canceled
            // by the user.
            manager.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(activity, redirect));
        }
        manager.resume();
        ShadowActivity result = shadowOf(manager.get());
        shadowOf(activity).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        return request;
    }

    /** Idles until the activity has started AppAuth's management activity, and takes that start. */
    public static ShadowActivity.IntentForResult awaitBrowser(Activity activity) {
        // The activity starts the flow only after its discovery request finishes, so this idles up
        // to 2000 rounds. If no start has come by then, the null it gets is returned.
        for (int i = 0; i < 2000 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            AppHarness.idle();
        }
        return shadowOf(activity).getNextStartedActivityForResult();
    }
}
