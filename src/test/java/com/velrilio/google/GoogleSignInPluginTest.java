/*
 * Checks GoogleSignInPlugin through Cordova exec calls made against ShadowCredentialManager, whose
 * static account decides what the credential request finds. signIn takes the client ID as its
 * first argument and answers a JSON object with an idToken; signOut clears the shadow's signed-in
 * account.
 */
package com.velrilio.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import com.velrilio.etf.trade.AppHarness;
import com.velrilio.etf.trade.MainActivity;
import com.velrilio.google.stub.ShadowCredentialManager;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInPluginTest {

    /**
     * Statuses are compared as ordinals because PluginResult.getStatus returns an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    @Test
    public void signInAnswersTheAccountsIdTokenForTheClientIdAndSignOutForgetsIt() throws Exception {
        ShadowCredentialManager.setAccount("ana@example.com");
        MainActivity activity = AppHarness.start();

        PluginResult signIn = AppHarness.exec(activity, "GoogleSignInPlugin", "signIn", "[\"web-7.example\"]").await();
        assertEquals(OK, signIn.getStatus());
        String token = new JSONObject(signIn.getMessage()).getString("idToken");
        // The idToken is a JWT. Its second dot-separated part is the base64url-encoded JSON
        // claims, which are decoded here to read aud and email.
        JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE)));
        assertEquals("web-7.example", claims.getString("aud"));
        assertEquals("ana@example.com", claims.getString("email"));

        PluginResult signOut = AppHarness.exec(activity, "GoogleSignInPlugin", "signOut", "[]").await();
        assertEquals(OK, signOut.getStatus());
        assertNull(ShadowCredentialManager.signedInAccount());
    }

    @Test
    public void signInWithoutAnAccountOrAClientIdErrs() {
        ShadowCredentialManager.setAccount(null);
        MainActivity activity = AppHarness.start();

        PluginResult noAccount = AppHarness.exec(activity, "GoogleSignInPlugin", "signIn", "[\"web-7.example\"]").await();
        assertEquals(ERROR, noAccount.getStatus());
        assertEquals("GOOGLE_SIGN_IN_NO_CREDENTIAL", noAccount.getStrMessage());

        // The same activity is reused with an account now present, so the empty argument array,
        // that is the missing client ID, is the only cause left for the second error.
        ShadowCredentialManager.setAccount("ana@example.com");
        PluginResult noClientId = AppHarness.exec(activity, "GoogleSignInPlugin", "signIn", "[]").await();
        assertEquals(ERROR, noClientId.getStatus());
    }
}
