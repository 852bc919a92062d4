// Stand-in for AdMob's InitializationStatus: there are no ad adapters here, so it holds nothing.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {

    public InitializationStatus() {
    }
}
