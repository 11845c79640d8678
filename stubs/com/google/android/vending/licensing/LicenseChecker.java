// Stand-in for the licence server's client: every check is refused, on the main thread.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    /** The reason given with each refusal: the app is not licensed. */
    private static final int NOT_LICENSED = 0x0231;

    private final Context context;
    private final ServerManagedPolicy policy;
    private final String encodedPublicKey;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.encodedPublicKey = encodedPublicKey;
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(NOT_LICENSED));
    }
}
