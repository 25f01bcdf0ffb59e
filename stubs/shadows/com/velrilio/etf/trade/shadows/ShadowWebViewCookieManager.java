// Stand-in for the system WebView provider's CookieManager: Robolectric's own cookie store, which
// fails as a device whose WebView provider can't be loaded does, when a test sets that failure.
package com.velrilio.etf.trade.shadows;

import android.webkit.CookieManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;

@Implements(CookieManager.class)
public class ShadowWebViewCookieManager extends ShadowCookieManager {
    /**
     * Static with no resetter, so a failure set in one test stays for later ones until
     * setProviderFailure(null).
     */
    private static RuntimeException providerFailure;

    public static void setProviderFailure(RuntimeException failure) {
        providerFailure = failure;
    }

    @Implementation
    protected static CookieManager getInstance() {
        if (providerFailure != null) {
            throw providerFailure;
        }
        return ShadowCookieManager.getInstance();
    }
}
