// Stand-in for the iovation FraudForce SDK, which no registry here serves. It collects what the
// Context tells of the app and the device at initialize and at refresh, and hands it out encoded as
// the blackbox. It makes no network call.
package com.iovation.mobile.android;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public enum FraudForceManager {
    INSTANCE;

    private FraudForceConfiguration configuration;
    private String blackbox;

    public synchronized void initialize(FraudForceConfiguration configuration, Context context) {
        this.configuration = configuration;
        collect(context);
    }

    public synchronized String getBlackbox(Context context) {
        checkInitialized();
        return blackbox;
    }

    public synchronized void refresh(Context context) {
        checkInitialized();
        collect(context);
    }

    private void checkInitialized() {
        if (configuration == null) {
            throw new IllegalStateException("FraudForceManager is not initialized");
        }
    }

    private void collect(Context context) {
        try {
            JSONObject data = new JSONObject();
            data.put("package", context.getPackageName());
            data.put("model", Build.MODEL);
            data.put("sdk", Build.VERSION.SDK_INT);
            data.put("subscriberKey", configuration.subscriberKey);
            data.put("collectedAt", System.currentTimeMillis());
            blackbox = Base64.encodeToString(data.toString().getBytes(), Base64.NO_WRAP);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
