// Stand-in for Google Mobile Ads, which no registry here serves: the banner view, a plain view that never shows an ad.

package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // No ad is ever filled, so the view stays empty.
    public void loadAd(AdRequest request) {
    }
}
