/*
 * Runs AppAuthPlugin's authenticateUser flow against OpenIdProvider, a local mock OpenID server,
 * with OpenIdProvider.browse playing the browser. Each flow starts a Call first, then lets browse
 * complete or cancel the sign-in, then awaits the Call. The provider's server is static and is
 * shut down after every test.
 */
package com.velrilio.openid.appauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.velrilio.etf.trade.AppHarness;
import com.velrilio.etf.trade.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppAuthPluginTest {
    @After
    public void stopProvider() {
        OpenIdProvider.stop();
    }

    private static AppHarness.Call authenticate(MainActivity activity) {
        return AppHarness.exec(activity, "AppAuthPlugin", "authenticateUser", "[]");
    }

    @Test
    public void answersTheProvidersIdTokenForTheNonceItSent() throws Exception {
        OpenIdProvider.start();
        MainActivity activity = AppHarness.start();
        AppHarness.Call call = authenticate(activity);
        // browse returns the authorization request it followed, so the nonce the app sent can be
        // compared with the one inside the token.
        Uri request = OpenIdProvider.browse(activity, true);
        PluginResult result = call.await();
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        JWTClaimsSet token = SignedJWT.parse(new JSONObject(result.getMessage()).getString("idToken")).getJWTClaimsSet();
        assertEquals(request.getQueryParameter("nonce"), token.getStringClaim("nonce"));
        assertEquals("https://localhost:18443/default", token.getIssuer());
    }

    @Test
    public void answersDiscoveryErrorsBackingOutAndASecondFlow() throws Exception {
        MainActivity activity = AppHarness.start();
        // No server listens before start, so fetching the discovery document fails and the plugin
        // passes on AppAuth's network error, code 3.
        assertEquals("handleConfigurationRetrievalResult E = AuthorizationException: "
                + "{\"type\":0,\"code\":3,\"errorDescription\":\"Network error\"}", authenticate(activity).await().getStrMessage());

        OpenIdProvider.start();
        AppHarness.Call backedOut = authenticate(activity);
        // With false, browse resumes the management activity without a redirect, which AppAuth
        // treats as the user backing out.
        OpenIdProvider.browse(activity, false);
        assertEquals("ERROR_USER_CANCELED", backedOut.await().getStrMessage());

        // A second call while a flow runs is refused, and the running flow still ends with its token.
        AppHarness.Call running = authenticate(activity);
        String second = authenticate(activity).await().getStrMessage();
        assertTrue(second, second.startsWith("authenticateUser E = java.lang.Exception: Wrong state!"));
        OpenIdProvider.browse(activity, true);
        assertEquals(PluginResult.Status.OK.ordinal(), running.await().getStatus());
    }
}
