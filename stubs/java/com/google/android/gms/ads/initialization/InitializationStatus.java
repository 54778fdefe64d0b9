// Stand-in for Google Mobile Ads, which no registry here serves: the state that start-up reports.

package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
