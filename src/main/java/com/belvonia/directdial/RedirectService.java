/*
 * Handles each call placed while the app holds the redirection role. A tel: handle is passed
 * through Router, and the call is either redirected to the routed number or placed as dialed.
 */
package com.belvonia.directdial;

import android.annotation.TargetApi;
import android.net.Uri;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;

/**
 * Android 10+ number rewriting via the user-approved Call Redirection role.
 *
 * Failure-safe: placeCallUnmodified if routing fails or does not apply -
 * the user can always call, just not routed.
 */
@TargetApi(29)
public class RedirectService extends CallRedirectionService {

    @Override
    public void onPlaceCall(Uri handle, PhoneAccountHandle account, boolean allowInteractive) {
        Router.Result r = null;
        try {
            if (handle != null && "tel".equalsIgnoreCase(handle.getScheme())) {
                // The scheme-specific part is the dialed number without the tel: prefix.
                r = Router.route(this, handle.getSchemeSpecificPart());
            }
        } catch (Throwable ignored) {
        }
        if (r != null && r.type == Router.ROUTE) {
            // The third argument, false, asks for no user confirmation. Each path calls exactly
            // one of redirectCall or placeCallUnmodified, so the call is never left waiting.
            redirectCall(Uri.fromParts("tel", r.value, null), account, false);
        } else {
            placeCallUnmodified();
        }
    }
}
