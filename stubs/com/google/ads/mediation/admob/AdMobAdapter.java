package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob mediation adapter (the ads SDK is not served by the registry): only the
 * class that names whose network extras an ad request carries.
 */
public class AdMobAdapter {
}
