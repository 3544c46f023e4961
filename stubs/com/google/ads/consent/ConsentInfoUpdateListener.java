package com.google.ads.consent;

/**
 * Stand-in for the legacy Google Consent SDK (com.google.ads.consent, not served by the registries):
 * the answer to a consent-information request.
 */
public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
