package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads load error (the ads SDK is not served by the registry): why a
 * load gave no ad.
 */
public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
