// Stand-in for Google Mobile Ads, which no registry here serves: the error that every load ends with.

package com.google.android.gms.ads;

public class LoadAdError {
}
