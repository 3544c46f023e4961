package types;

/**
 * Activity filters first, in the order of ActivityType (so a type filter's ordinal equals its
 * type's ordinal), then the period filters. Ordinals travel in intents, so the order matters.
 */
public enum ActivityFilter {
    ACT_FILTER_ALL,
    ACT_FILTER_BREAST,
    ACT_FILTER_BOTTLE,
    ACT_FILTER_PUMPING,
    ACT_FILTER_DIAPERS,
    ACT_FILTER_POTTY,
    ACT_FILTER_SLEEPING,
    ACT_FILTER_FOOD,
    ACT_FILTER_HEALTH,
    ACT_FILTER_MEASURES,
    ACT_FILTER_ACTIVITIES,
    ACT_FILTER_NOTE,

    ACT_FILTER_WHOLE_TIME,
    ACT_FILTER_TODAY,
    ACT_FILTER_LAST7,
    ACT_FILTER_LAST30,
    ACT_FILTER_CUSTOM
}
