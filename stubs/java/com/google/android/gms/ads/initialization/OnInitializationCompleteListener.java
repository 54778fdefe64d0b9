// Stand-in for Google Mobile Ads, which no registry here serves: the start-up listener.

package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
