// Stand-in for the ad network's mediation adapter; the app names only its class.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
