// A stand-in for Android's system Credential Manager (android.credentials.CredentialManager) with
// Google's sign-in provider behind it, which no registry here serves: a Robolectric shadow, enabled
// through robolectric.properties (shadows=), answering the calls androidx.credentials makes on API 34+.
// The device's Google account is a setting of the stand-in (setAccount, or -Dgoogle.account for the
// runner); Robolectric runs no resetter for custom shadows, so tests set it. Tokens are JWT-shaped and
// signed with a key made for this process, so nothing outside it can verify them.
package com.velrilio.google.stub;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.Executor;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class ShadowCredentialManager {

    private static final String SIWG_SUBTYPE = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL";
    private static final byte[] KEY = new byte[32];

    static {
        new SecureRandom().nextBytes(KEY);
    }

    private static volatile String account = System.getProperty("google.account");
    private static volatile String signedIn;

    /** The Google account signed in on the device, or null for none; -Dgoogle.account gives the first. */
    public static void setAccount(String email) {
        account = email;
    }

    /** The account the last sign-in handed out, until clearCredentialState. */
    public static String signedInAccount() {
        return signedIn;
    }

    /**
     * Answers at once on the executor, with no account picker or consent screen as the system flow
     * shows, and the context is ignored.
     */
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        String clientId = null;
        // Only a Sign in with Google option is honoured, the last one if there are several; any
        // other option, a plain Google ID option included, ends in TYPE_NO_CREDENTIAL here.
        for (CredentialOption option : request.getCredentialOptions()) {
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())
                    && SIWG_SUBTYPE.equals(option.getCredentialRetrievalData().getString(GoogleIdTokenCredential.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE))) {
                clientId = GetSignInWithGoogleOption.createFrom(option.getCredentialRetrievalData()).getServerClientId();
            }
        }
        String serverClientId = clientId;
        String email = account;
        executor.execute(() -> {
            // Cancellation is checked once, when the task runs, so a cancel that comes after that
            // is not seen.
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "The request was cancelled"));
            } else if (serverClientId == null || email == null) {
                callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available"));
            } else {
                try {
                    GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                            .setId(email)
                            .setIdToken(idToken(serverClientId, email))
                            .build();
                    signedIn = email;
                    callback.onResult(new GetCredentialResponse(new Credential(credential.getType(), credential.getData())));
                } catch (Exception e) {
                    callback.onError(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, e.toString()));
                }
            }
        });
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        // Always succeeds here, whatever the request holds.
        executor.execute(() -> {
            signedIn = null;
            callback.onResult(null);
        });
    }

    private static String idToken(String audience, String email) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        JSONObject header = new JSONObject().put("alg", "HS256").put("typ", "JWT");
        // Unlike Google's tokens, this one carries no nonce even when the option had one, and sub
        // is taken from a digest of the lower-cased email, not from an account ID.
        JSONObject payload = new JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("aud", audience)
                .put("sub", new BigInteger(1, digest).toString().substring(0, 21))
                .put("email", email)
                .put("email_verified", true)
                .put("iat", now)
                .put("exp", now + 3600);
        String signed = base64(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + base64(payload.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        return signed + "." + base64(mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII)));
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
