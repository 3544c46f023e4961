package layouts;

/** The data-privacy library's layouts that have a binding, as its mapper looks them up. */
public final class LayoutIds {
    public static final int ACTIVITY_DATA_PRIVACY_CONSENT = dataprivacy.R.layout.activity_data_privacy_consent;
    public static final int FRAGMENT_DATA_PRIVACY_CONSENT_MAIN = dataprivacy.R.layout.fragment_data_privacy_consent_main;
    public static final int FRAGMENT_DATA_PRIVACY_CONSENT_PREFERENCES = dataprivacy.R.layout.fragment_data_privacy_consent_preferences;

    private LayoutIds() {
    }
}
