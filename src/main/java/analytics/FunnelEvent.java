package analytics;

/** Steps of the onboarding funnel that the analytics tracker logs. */
public enum FunnelEvent {
    FUNNEL_ONBOARDING_APPENTRY,
    FUNNEL_ONBOARDING_EULA,
    FUNNEL_ONBOARDING_CONTINUE,
    FUNNEL_ONBOARDING_MAIN_SCREEN,
    FUNNEL_ONBOARDING_BACKUP_RESTORATION,
    FUNNEL_ONBOARDING_BACKUP_RESTORATION_OK
}
