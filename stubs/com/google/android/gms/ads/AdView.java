// Stand-in for Google Mobile Ads' AdView, which no reachable registry serves. Ads are not rebuilt:
// this is an empty view that the layout can inflate and that accepts an ad request.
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

    public void loadAd(AdRequest request) {
    }
}
