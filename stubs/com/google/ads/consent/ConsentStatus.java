package com.google.ads.consent;

/**
 * Stand-in for the legacy Google Consent SDK (com.google.ads.consent, not served by the registries):
 * the user's ad-consent status.
 */
public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
