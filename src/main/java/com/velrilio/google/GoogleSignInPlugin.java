/*
 * Exposes Google sign-in and sign-out to Cordova JavaScript through the Android Credential
 * Manager. execute routes "signIn" and "signOut" onto the Cordova thread pool. Each of them first
 * cancels any pending request, then stores a new Cancellation in the shared atomic slot and passes
 * its signal to the Credential Manager call. The callbacks clear that slot for their own request
 * and reply with either a JSON object holding the ID token or an error string. A page reset
 * cancels the pending request without a reply, while a new intent cancels it with an error.
 */
package com.velrilio.google;

import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;

public class GoogleSignInPlugin extends CordovaPlugin {

    private static final String TAG = "GoogleSignInPlugin";

    private static final String ACTION_SIGN_IN = "signIn";
    private static final String ACTION_SIGN_OUT = "signOut";

    /**
     * Holds at most one pending request. signIn and signOut replace it, their callbacks clear it
     * only while it still belongs to them, and onReset and onNewIntent cancel it.
     */
    private final AtomicReference<Cancellation> cancellation = new AtomicReference<>();

    /**
     * Pairs a caller's callback with the signal handed to Credential Manager, so one cancel both
     * stops the platform request and can answer the JavaScript side.
     */
    private static class Cancellation {
        private final CallbackContext callbackContext;
        private final CancellationSignal cancellationSignal = new CancellationSignal();

        Cancellation(CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
        }

        /**
         * With a null error only the signal is cancelled and the callback gets nothing, which is
         * how onReset uses it. Otherwise the callback receives the enum name, e.g.
         * "GOOGLE_SIGN_IN_CONCURRENT_REQUEST".
         */
        public void cancel(@Nullable Errors error) {
            cancellationSignal.cancel();

            if (error != null) {
                callbackContext.error(error.name());
            }
        }
    }

    /**
     * These names reach JavaScript as plain error strings through name(). Other failures arrive as
     * exception text from handleException.
     */
    private enum Errors {
        GOOGLE_SIGN_IN_CANCELED,
        GOOGLE_SIGN_IN_NO_CREDENTIAL,
        GOOGLE_SIGN_IN_NEW_INTENT_INTERRUPTED,
        GOOGLE_SIGN_IN_CONCURRENT_REQUEST
    }

    public GoogleSignInPlugin() {
    }

    @Override
    protected void pluginInitialize() {
        Log.d(TAG, "==> initialize");

    }

    @Override
    public void onReset() {
        super.onReset();

        // After a page reload the old callback has no listener, so the pending request is
        // cancelled without sending an error.
        onActiveActionCancel(null);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        onActiveActionCancel(Errors.GOOGLE_SIGN_IN_NEW_INTENT_INTERRUPTED);
    }

    @Override
    public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) {
        Log.d(TAG, " execute.action = " + action);

        // Only an exception thrown before the work is queued makes execute return false. Failures
        // inside the queued work are reported through the callback instead.
        try {
            switch (action) {
                case ACTION_SIGN_IN -> this.signIn(callbackContext, args);
                case ACTION_SIGN_OUT -> this.signOut(callbackContext);
                default -> {
                    callbackContext.error("Invalid action: " + action);
                    return false;
                }
            }
        } catch (Exception ignore) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing when no request is pending. Otherwise it cancels the stored request with the
     * given error and empties the slot.
     */
    private void onActiveActionCancel(@Nullable Errors error) {
        var previousCancellation = cancellation.get();
        if (previousCancellation != null) {
            previousCancellation.cancel(error);
            cancellation.set(null);
        }
    }

    /**
     * Only forgets this caller's request, so a later cancel cannot send an error to a callback that
     * already got its result, and a late answer leaves a newer request in place.
     */
    private void onActiveActionCompleted(CallbackContext callbackContext) {
        cancellation.updateAndGet(c -> c != null && c.callbackContext == callbackContext ? null : c);
    }

    public void signIn(final CallbackContext callbackContext, final CordovaArgs args) {
        // The work runs on the Cordova thread pool, so execute returns at once and the result
        // arrives later through the callback.
        cordova.getThreadPool().execute(() -> {
            try {
                // If a sign-in or sign-out is already pending, the older caller receives
                // GOOGLE_SIGN_IN_CONCURRENT_REQUEST before this request starts.
                onActiveActionCancel(Errors.GOOGLE_SIGN_IN_CONCURRENT_REQUEST);

                Context context = cordova.getContext();

                // The first JavaScript argument is the server client ID. A missing argument throws
                // and is reported by the outer catch.
                String serverClientId = args.getString(0);

                GetSignInWithGoogleOption googleIdOption = new GetSignInWithGoogleOption.Builder(serverClientId).build();

                GetCredentialRequest request = new GetCredentialRequest.Builder()
                        .addCredentialOption(googleIdOption)
                        .build();

                // The new Cancellation is stored before its signal is passed in, so a later cancel
                // reaches this request. Results are delivered on the thread pool.
                CredentialManager.create(context).getCredentialAsync(
                        context,
                        request,
                        cancellation.updateAndGet(c -> new Cancellation(callbackContext)).cancellationSignal,
                        cordova.getThreadPool(),
                        new CredentialManagerCallback<>() {
                            @Override
                            public void onResult(GetCredentialResponse result) {
                                // The slot is cleared before replying, so a later cancel cannot
                                // send a second reply to this callback.
                                onActiveActionCompleted(callbackContext);
                                Credential credential = result.getCredential();
                                // Only a CustomCredential whose type is the Google ID token type
                                // is accepted. Anything else is reported as an error naming the
                                // type or class received.
                                if (credential instanceof CustomCredential) {
                                    String type = credential.getType();
                                    if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(type)) {
                                        try {
                                            // createFrom reads the credential's data Bundle. A
                                            // parse or JSON failure goes to handleException, and
                                            // success sends {"idToken": token}.
                                            GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                                            JSONObject pack = new JSONObject();
                                            pack.put("idToken", googleIdTokenCredential.getIdToken());
                                            callbackContext.success(pack);
                                        } catch (Exception e) {
                                            handleException(callbackContext, e);
                                        }
                                    } else {
                                        handleException(callbackContext,
                                                "No Google Id Token credential. Received type = " + type);
                                    }
                                } else {
                                    handleException(callbackContext,
                                            "No CustomCredential received. Credential is " + credential.getClass().getSimpleName());
                                }
                            }

                            @Override
                            public void onError(@NonNull GetCredentialException e) {
                                Log.e(TAG, "Error = " + e);
                                onActiveActionCompleted(callbackContext);

                                // A missing account maps to GOOGLE_SIGN_IN_NO_CREDENTIAL and a
                                // cancelled request to GOOGLE_SIGN_IN_CANCELED. All other failures
                                // send the exception text.
                                if (e instanceof NoCredentialException) {
                                    callbackContext.error(Errors.GOOGLE_SIGN_IN_NO_CREDENTIAL.name());
                                } else if (e instanceof GetCredentialCancellationException) {
                                    callbackContext.error(Errors.GOOGLE_SIGN_IN_CANCELED.name());
                                } else {
                                    handleException(callbackContext, e);
                                }
                            }
                        }
                );
            } catch (Exception e) {
                handleException(callbackContext, e);
            }
        });
    }

    public void signOut(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(() -> {
            try {
                // Like signIn, this first ends any pending request and then takes the single slot,
                // so the sign-out itself can be cancelled.
                onActiveActionCancel(Errors.GOOGLE_SIGN_IN_CONCURRENT_REQUEST);

                Context context = cordova.getContext();
                CredentialManager credentialManager = CredentialManager.create(context);
                ClearCredentialStateRequest request = new ClearCredentialStateRequest();
                credentialManager.clearCredentialStateAsync(
                        request,
                        cancellation.updateAndGet(c -> new Cancellation(callbackContext)).cancellationSignal,
                        cordova.getThreadPool(),
                        new CredentialManagerCallback<>() {
                            @Override
                            public void onResult(Void result) {
                                onActiveActionCompleted(callbackContext);
                                // Success carries no payload.
                                callbackContext.success();
                            }

                            @Override
                            public void onError(@NonNull ClearCredentialException e) {
                                onActiveActionCompleted(callbackContext);
                                // The reply is the fixed prefix followed by the exception's
                                // toString.
                                handleException(callbackContext, "Error signing out of Google: " + e);
                            }
                        }
                );
            } catch (Exception e) {
                handleException(callbackContext, e);
            }
        });
    }

    /**
     * Takes either a throwable or a message string. toString gives the class name and message for
     * exceptions and the text itself for strings.
     */
    private void handleException(CallbackContext callbackContext, Object e) {
        String error = e.toString();
        Log.e(TAG, error);
        callbackContext.error(error);
    }
}
