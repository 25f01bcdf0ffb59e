/*
 * Runs an OpenID Connect authorization-code login with the AppAuth library and returns the ID
 * token to Cordova JavaScript. authenticateUser first checks that only AppAuth's receiver handles
 * the redirect scheme and that the always-finish-activities setting is off. It then fetches the
 * discovery document and launches the authorization activity, and onActivityResult passes that
 * activity's result to the token exchange. The State field keeps these steps in order:
 * checkStateAndSet moves it forward at each step, and every error path returns it to IDLE.
 * callbackLogin holds the JavaScript callback of the running flow, and errors with no callback are
 * written to the WebView console.
 */
package com.velrilio.openid.appauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.NoClientAuthentication;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;

public class AppAuthPlugin extends CordovaPlugin {

    private static final String TAG = "AppAuthPlugin";

    /**
     * These are names of Android string resources, looked up at runtime with getIdentifier, not
     * the values themselves.
     */
    private static final String AUTH_DISCOVERY_URL = "appauth_plugin_discovery_url";
    private static final String AUTH_CLIENT_ID = "appauth_plugin_client_id";
    private static final String AUTH_REDIRECT_SCHEME = "appauth_plugin_redirect_scheme";

    /**
     * The redirect URI is "<scheme>:/oauth2redirect"; for example, scheme "myapp" gives
     * "myapp:/oauth2redirect".
     */
    private static final String REDIRECT_PATH = "oauth2redirect";
    /**
     * Request code that picks out the authorization activity's result in onActivityResult.
     */
    private static final int CODE_AUTHENTICATE_USER = 0x3021;
    private static final String AUTHENTICATE_USER = "authenticateUser";

    /**
     * AppAuth's activity that receives the redirect; isSingleRedirectScheme requires it to be the
     * only handler of the scheme.
     */
    private static final String REDIRECT_URI_RECEIVER_ACTIVITY = "net.openid.appauth.RedirectUriReceiverActivity";

    /**
     * Set in pluginInitialize and cleared in onDestroy. executeGlobalJavascript writes nothing
     * while it is empty.
     */
    private final AtomicReference<AppAuthPlugin> instance = new AtomicReference<>();

    /**
     * Starts at IDLE, and only IDLE lets a new login begin, so one flow runs at a time.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.IDLE);
    /**
     * The error paths read this with getAndSet(null), so each outcome is reported to the callback
     * at most once.
     */
    private final AtomicReference<CallbackContext> callbackLogin = new AtomicReference<>();

    private enum State {
        IDLE, LOAD_CONFIGURATION,
        AUTHORIZATION_REQUEST, TOKEN_REQUEST, TOKEN_ACQUIRED
    }

    private enum Errors {
        ERROR_USER_CANCELED,
        ERROR_FOUND_SCHEME_INTERCEPTOR,
        ERROR_FINISH_ACTIVITIES_ENABLED
    }

    public AppAuthPlugin() {
    }

    @Override
    protected void pluginInitialize() {
        Log.d(TAG, "==> initialize");

        instance.set(this);
    }

    @Override
    public void onDestroy() {
        instance.set(null);

        super.onDestroy();
    }

    @Override
    public void onReset() {
        super.onReset();

        // After a page reload the old callback has no listener. Errors reported later in this flow
        // go to the console instead.
        callbackLogin.set(null);
    }

    @Override
    public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) {
        Log.d(TAG, " execute.action = " + action);

        if (action.equals(AUTHENTICATE_USER)) {
            this.authenticateUser(callbackContext);
        }

        return true;
    }

    private String getAuthDiscoveryUrl() throws Exception {
        Context context = cordova.getContext();
        Resources resources = context.getResources();
        // getIdentifier returns 0 for a missing resource. That case throws here and is reported by
        // authenticateUser's catch.
        int id = resources.getIdentifier(AUTH_DISCOVERY_URL, "string", context.getPackageName());
        if (id == 0) {
            throw new Exception("Discovery URL not found");
        }
        return resources.getString(id);
    }

    private record GoogleAuthConfig(String clientId, String redirectScheme) {
    }

    /**
     * Both resources must exist, and the first missing one throws with a message naming it.
     */
    private GoogleAuthConfig getGoogleConfig() throws Exception {
        Context context = cordova.getContext();
        Resources resources = context.getResources();
        int id = resources.getIdentifier(AUTH_CLIENT_ID, "string", context.getPackageName());
        if (id == 0) {
            throw new Exception("ClientID not found");
        }
        String clientId = resources.getString(id);
        id = resources.getIdentifier(AUTH_REDIRECT_SCHEME, "string", context.getPackageName());
        if (id == 0) {
            throw new Exception("Redirect Scheme not found");
        }
        String redirectScheme = resources.getString(id);
        return new GoogleAuthConfig(clientId, redirectScheme);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK with data goes on to the token exchange. RESULT_OK without data is reported as
        // an error, and any other result code, such as the user backing out, is reported as
        // ERROR_USER_CANCELED.
        if (requestCode == CODE_AUTHENTICATE_USER) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    this.performTokenRequest(data);
                } else {
                    sendError(callbackLogin.getAndSet(null), "onActivityResult Intent is null", null);
                }
            } else {
                sendKnownError(callbackLogin.getAndSet(null), Errors.ERROR_USER_CANCELED);
            }
        }
    }

    private void authenticateUser(final CallbackContext callbackContext) {
        // Another app handling the same redirect URI could receive the authorization response, so
        // the login is refused before any state changes.
        if (!this.isSingleRedirectScheme()) {
            sendKnownError(callbackContext, Errors.ERROR_FOUND_SCHEME_INTERCEPTOR);
            return;
        }

        // With this developer setting on, Android finishes activities once the user leaves them,
        // which can end the activity waiting for the authorization result.
        if (this.isAlwaysFinishActivities()) {
            sendKnownError(callbackContext, Errors.ERROR_FINISH_ACTIVITIES_ENABLED);
            return;
        }

        try {
            // Throws unless idle. The catch then reports to this caller, and resets the state to
            // IDLE only for this caller's own flow, so a refused call leaves a running flow as it is.
            checkStateAndSet(State.IDLE, State.LOAD_CONFIGURATION);
            callbackLogin.set(callbackContext);

            Uri uri = Uri.parse(getAuthDiscoveryUrl());
            // The fetch is asynchronous, and handleConfigurationRetrievalResult receives either
            // the configuration or the exception.
            AuthorizationServiceConfiguration.fetchFromUrl(
                    uri,
                    this::handleConfigurationRetrievalResult,
                    DefaultConnectionBuilder.INSTANCE
            );
        } catch (Exception e) {
            if (callbackLogin.get() == callbackContext) {
                sendError(callbackContext, "authenticateUser", e);
            } else {
                callbackContext.error("authenticateUser E = " + e);
            }
        }
    }

    /**
     * Returns true when PackageManager or the scheme resource is missing, or when nothing handles
     * the URI. It returns false when two or more activities match, or when the single match is not
     * AppAuth's receiver in this package.
     */
    private boolean isSingleRedirectScheme() {
        Context context = cordova.getContext();
        PackageManager pm = context.getPackageManager();
        Resources resources = context.getResources();

        int id = resources.getIdentifier(AUTH_REDIRECT_SCHEME, "string", context.getPackageName());
        if ((pm == null) || (id <= 0)) {
            return true;
        }

        // Builds a view intent for the redirect URI and asks PackageManager which activities would
        // open it.
        String scheme = resources.getString(id) + ":";
        Uri uri = Uri.parse(scheme + "/" + REDIRECT_PATH);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);

        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

        if (activities.isEmpty()) {
            return true;
        }
        if (activities.size() > 1) {
            return false;
        }

        for (ResolveInfo resolveInfo : activities) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (REDIRECT_URI_RECEIVER_ACTIVITY.equals(activityInfo.name) &&
                    context.getPackageName().equals(activityInfo.packageName)) {
                return true;
            }
        }

        return false;
    }

    private void handleConfigurationRetrievalResult(
            AuthorizationServiceConfiguration config,
            AuthorizationException ex) {
        // A null configuration means the discovery fetch failed, and ex carries the reason.
        if (config == null) {
            Log.i(TAG, "Failed to retrieve discovery document", ex);
            sendError(callbackLogin.getAndSet(null), "handleConfigurationRetrievalResult", ex);
            return;
        }

        try {
            checkStateAndSet(State.LOAD_CONFIGURATION, State.AUTHORIZATION_REQUEST);

            GoogleAuthConfig plugConfig = getGoogleConfig();

            AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
            AuthorizationService authorizationService = new AuthorizationService(cordova.getContext(), builder.build());

            // Requests an authorization code with a random UUID nonce and the openid and email
            // scopes.
            Intent authIntent = authorizationService.getAuthorizationRequestIntent(new AuthorizationRequest.Builder(
                    config,
                    plugConfig.clientId, ResponseTypeValues.CODE,
                    Uri.parse(plugConfig.redirectScheme + ":/" + REDIRECT_PATH)
            ).setNonce(UUID.randomUUID().toString()).setScopes("openid", "email").build());

            // The result comes back in onActivityResult under CODE_AUTHENTICATE_USER.
            cordova.startActivityForResult(this, authIntent, CODE_AUTHENTICATE_USER);
        } catch (Exception e) {
            sendError(callbackLogin.getAndSet(null), "AuthorizationRequest", e);
        }
    }

    private void performTokenRequest(Intent data) {
        try {
            checkStateAndSet(State.AUTHORIZATION_REQUEST, State.TOKEN_REQUEST);

            // A null response is turned into an exception, and the catch reports it.
            AuthorizationResponse response = Objects.requireNonNull(AuthorizationResponse.fromIntent(data));

            AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
            AuthorizationService authorizationService = new AuthorizationService(cordova.getContext(), builder.build());

            // No client secret is sent, because NoClientAuthentication adds no client credentials
            // to the request.
            authorizationService.performTokenRequest(
                    response.createTokenExchangeRequest(Map.of("VALIDATION_SKIP_EXPIRATION", "true", "VALIDATION_SKIP_ISSUED_TIME", "true")),
                    NoClientAuthentication.INSTANCE,
                    (tokenResponse, tokenException) -> {
                        // The service serves this exchange only.
                        authorizationService.dispose();
                        handleTokenResponse(tokenResponse, tokenException);
                    });
        } catch (Exception e) {
            sendError(callbackLogin.getAndSet(null), "performTokenRequest", e);
        }

    }

    private void handleTokenResponse(@Nullable TokenResponse response, @Nullable AuthorizationException ex) {
        // A null response means the exchange failed, and ex describes why.
        if (response == null) {
            sendError(callbackLogin.getAndSet(null), "handleTokenResponse", ex);
            return;
        }

        try {
            checkStateAndSet(State.TOKEN_REQUEST, State.TOKEN_ACQUIRED);

            String idToken = response.idToken;
            JSONObject pack = new JSONObject();
            pack.put("idToken", idToken);

            // The callback can be null after onReset. The token is then not delivered, but the
            // state still returns to IDLE.
            CallbackContext callbackContext = callbackLogin.get();
            if (callbackContext != null) {
                callbackContext.success(pack);
                callbackLogin.set(null);
            }
            state.set(State.IDLE);
        } catch (Exception e) {
            sendError(callbackLogin.getAndSet(null), "PackToken", e);
        }

    }

    /**
     * Throws when the flow is not at the expected step. For example, a second onActivityResult
     * while in TOKEN_REQUEST fails the AUTHORIZATION_REQUEST check.
     */
    private void checkStateAndSet(State expected, State newState) throws Exception {
        State current = this.state.get();
        if (current != expected) {
            throw new Exception("Wrong state! expected = " + expected + " actual = " + current);
        }

        this.state.set(newState);
    }

    /**
     * Every error ends the flow: the callback is cleared and the state returns to IDLE, so a new
     * login can start.
     */
    private void sendKnownError(CallbackContext callbackContext, Errors error) {
        String textError = "Error = " + error;
        Log.e(TAG, textError);
        if (callbackContext != null) {
            callbackContext.error(error.name());
        } else {
            logErrorToWebView(textError);
        }

        callbackLogin.set(null);
        state.set(State.IDLE);
    }

    /**
     * e may be null, as onActivityResult passes, and the text then ends with "E = null".
     */
    private void sendError(CallbackContext callbackContext, String methodName, Exception e) {
        String textError = methodName + " E = " + e;
        Log.e(TAG, textError);
        if (callbackContext != null) {
            callbackContext.error(textError);
        } else {
            logErrorToWebView(textError);
        }

        callbackLogin.set(null);
        state.set(State.IDLE);
    }

    /**
     * Produces a call like console.error("AppAuthPlugin[native]: ...") in the page.
     */
    private void logErrorToWebView(String errorText) {
        this.executeGlobalJavascript("console.error(\"" + TAG + "[native]: " + AppAuthPlugin.escapeDoubleQuotes(errorText) + "\")");
    }

    private void executeGlobalJavascript(String jsString) {
        // Skipped after onDestroy. The script is posted to the UI thread, where the WebView is
        // used.
        if (instance.get() != null) {
            cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:" + jsString));
        }
    }

    /**
     * Backslashes are escaped first, so the ones added before quotes are not doubled; for example,
     * a"b becomes a\"b. The percent-encoded form %22 is escaped as well.
     */
    private static String escapeDoubleQuotes(String string) {
        return string
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("%22", "\\%22");
    }

    /**
     * If reading the setting fails, this returns false, so the check does not block login.
     */
    private boolean isAlwaysFinishActivities() {
        try {
            return Settings.Global.getInt(cordova.getContext().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
        } catch (Exception e) {
            return false;
        }
    }
}
