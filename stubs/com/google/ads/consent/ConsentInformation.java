package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the legacy Google Consent SDK (com.google.ads.consent, not served by the registries).
 * No consent server is asked: the consent status is kept in the preferences file "consent_sdk", and
 * whether the user is in the EEA (or unknown) comes from the setting "in_eea_or_unknown" in that file
 * (false when unset). A request answers through its listener on the main thread with the stored status.
 */
public class ConsentInformation {
    public static final String PREFS = "consent_sdk";
    public static final String KEY_IN_EEA = "in_eea_or_unknown";
    public static final String KEY_STATUS = "consent_status";

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Its state is all in the preferences file, so each call may hand out a new view of it. */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final ConsentStatus status = ConsentStatus.valueOf(prefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(status);
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return prefs.getBoolean(KEY_IN_EEA, false);
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString(KEY_STATUS, status.name()).apply();
    }
}
