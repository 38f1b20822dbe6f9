// Stand-in for Google Mobile Ads (not served here): the callbacks of a native ad load.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
