/*
 * Static factories that build Android platform objects: ad-selection configs and impression
 * reports, ad data, custom-audience builders and join/leave requests, trusted bidding data, a
 * media-session remote-user record, and credential-service actions, options, requests and entries.
 * Each non-void method calls one constructor with its arguments and returns the new object. No
 * state is kept, so calls need no set order. Callers fill in the returned builders themselves.
 * Overloads named m differ by parameter list, while the no-argument builder factories take
 * suffixed names.
 */
package androidx.media;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.adselection.ReportImpressionRequest;
import android.adservices.common.AdData;
import android.adservices.customaudience.CustomAudience;
import android.adservices.customaudience.JoinCustomAudienceRequest;
import android.adservices.customaudience.LeaveCustomAudienceRequest;
import android.adservices.customaudience.TrustedBiddingData;
import android.app.slice.Slice;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.service.credentials.Action;
import android.service.credentials.BeginGetCredentialOption;
import android.service.credentials.BeginGetCredentialRequest;
import android.service.credentials.CredentialEntry;

public final class AudioAttributesImplApi21$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ AdSelectionConfig.Builder m() {
        return new AdSelectionConfig.Builder();
    }

    /**
     * The selection id and config pass straight through with no check, so the report matches
     * whatever pair the caller supplies.
     */
    public static /* synthetic */ ReportImpressionRequest m(long adSelectionId, AdSelectionConfig adSelectionConfig) {
        return new ReportImpressionRequest(adSelectionId, adSelectionConfig);
    }

    public static /* synthetic */ AdData.Builder m_3() {
        return new AdData.Builder();
    }

    public static /* synthetic */ CustomAudience.Builder m_4() {
        return new CustomAudience.Builder();
    }

    public static /* synthetic */ JoinCustomAudienceRequest.Builder m_5() {
        return new JoinCustomAudienceRequest.Builder();
    }

    public static /* synthetic */ LeaveCustomAudienceRequest.Builder m_6() {
        return new LeaveCustomAudienceRequest.Builder();
    }

    public static /* synthetic */ TrustedBiddingData.Builder m_7() {
        return new TrustedBiddingData.Builder();
    }

    /**
     * The pid and uid are both ints in that order, so swapping them would still compile but would
     * describe a different caller.
     */
    public static /* synthetic */ MediaSessionManager.RemoteUserInfo m(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static /* synthetic */ Action m(Slice slice) {
        return new Action(slice);
    }

    /**
     * This differs from the RemoteUserInfo overload only in the types of its last two parameters,
     * which is how calls to m pick between them.
     */
    public static /* synthetic */ BeginGetCredentialOption m(String id, String type, Bundle bundle) {
        return new BeginGetCredentialOption(id, type, bundle);
    }

    public static /* synthetic */ BeginGetCredentialRequest.Builder m_8() {
        return new BeginGetCredentialRequest.Builder();
    }

    /**
     * The option given here is the kind this file's three-argument m returns, so an entry can be
     * built from an option made by that call.
     */
    public static /* synthetic */ CredentialEntry m(BeginGetCredentialOption beginGetCredentialOption, Slice slice) {
        return new CredentialEntry(beginGetCredentialOption, slice);
    }

    public static /* synthetic */ void m_9() {
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }

    public static /* synthetic */ void m$3() {
    }
}
