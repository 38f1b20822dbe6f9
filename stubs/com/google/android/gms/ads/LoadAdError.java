// Stand-in for Google Mobile Ads (not served here): the error a failed ad load reports.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** The failure of every load: this stand-in has no ad network to ask. */
    public static final String NO_AD_NETWORK = "No ad network in this stand-in";

    public LoadAdError(String message) {
        super(message);
    }
}
