package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener (the ads SDK is not served by the registry): the
 * two callbacks a banner load ends in.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
