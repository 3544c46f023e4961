/*
 * Runs statistics queries on a background worker and answers each request with a local broadcast.
 * A caller starts the service with an intent whose extras give a session, query type, activity and
 * period filters, a note filter, a person and an optional tag. onHandleIntent checks these, asks
 * BabyFeedDatabase for counts, times, volumes or weights, and broadcasts a GET_STATISTICS intent
 * that repeats the request parameters next to the results. The static session floor is shared by
 * every request and lets the app drop requests whose session is below it. Failures go back through
 * ResultSender as a broadcast with status 1 and a message.
 */
package cz.ixvofen.babyfeed;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import types.ActivityFilter;
import types.ActionTag;
import types.DiaperPottyTag;

import data.BabyFeedDatabase;
import cz.ixvofen.babyfeed.utils.SyncManager;

public class ServiceStatistics extends IntentService {
    public enum StatisticsType
    {
        INVALID,
        TOTAL_COUNT,
        TOTAL_VOLUME,
        TOTAL_TIME,
        TOTAL_WEIGHT,
        TOTAL_PER_TAG,
        GROWTH_DATA
    }

    /**
     * Sent as an ordinal in QUERY_TYPE and echoed back in RESPONSE_TYPE, so reordering the
     * constants changes what the numbers in existing intents mean. An intent without QUERY_TYPE
     * maps to UNKNOWN and is rejected.
     */
    public enum QueryType
    {
        UNKNOWN,
        TOTAL_COUNT,
        TOTAL_VOLUME,
        TOTAL_TIME,
        TOTAL_WEIGHT,
        TOTAL_PER_TAG,
        GROWTH_DATA
    }

    /**
     * Both fields are reassigned for every handled intent rather than kept from creation.
     */
    private BabyFeedDatabase database;
    private ResultSender notifier;

    // Requests with a session below this value are ignored
    private static long sessionFloor = 0;

    /**
     * The floor is static, so it applies to every instance and to every queued request handled
     * after the call. With the initial floor of 0, a request without SESSION (read as 0) still
     * passes.
     */
    public static void setSessionFloor(long s)
    {
        sessionFloor = s;
    }

    /**
     * Holds the in-process LocalBroadcastManager so that error replies and the final result go out
     * through the same broadcaster.
     */
    private class ResultSender
    {
        private LocalBroadcastManager broadcaster;

        public ResultSender(Context c)
        {
            broadcaster = LocalBroadcastManager.getInstance(c);
        }

        /**
         * Error replies carry only the status and message, without SESSION or any other echoed
         * request parameter. Every caller here passes status 1, while a successful reply uses 0.
         */
        public void sendError(int status, String errMsg)
        {
            // This is a communication error between application and the service
            Intent i = new Intent();

            i.setPackage(ServiceStatistics.this.getPackageName());
            i.setAction("cz.ixvofen.babycare.GET_STATISTICS");
            i.putExtra("cz.ixvofen.babycare.RESULT_STATUS", status);
            i.putExtra("cz.ixvofen.babycare.RESULT_ERR_MSG", errMsg);
            i.addCategory("android.intent.category.DEFAULT");
            broadcaster.sendBroadcast(i);
        }

        public LocalBroadcastManager getBroadcaster() { return broadcaster; }
    }

    public ServiceStatistics()
    {
        // IntentService uses this name for its worker thread, which handles queued intents one at
        // a time.
        super("ServiceStatistics");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Built before any check so that every early return below can send an error reply.
        notifier = new ResultSender(this);

        // Look if this is a valid session at all
        Long session = intent.getLongExtra("cz.ixvofen.babycare.ServiceStatistics.SESSION", 0);

        // Example: after setSessionFloor(5), a request with session 3 gets "Ignored session!" and
        // no query runs, while session 5 or above continues.
        if (session < sessionFloor)
        {
            notifier.sendError(1, "Ignored session!");
            return;
        }

        QueryType qType_list[] = QueryType.values();
        QueryType qType_unknown = QueryType.UNKNOWN;
        // A present QUERY_TYPE must be a valid QueryType ordinal, since it indexes the values
        // array directly. A missing extra gives UNKNOWN, and the purpose defaults to 0.
        QueryType qType = qType_list[intent.getIntExtra("cz.ixvofen.babycare.ServiceStatistics.QUERY_TYPE", qType_unknown.ordinal())];
        Integer purpose = intent.getIntExtra("cz.ixvofen.babycare.RESULT_PURPOSE", 0);

        if (qType == qType_unknown)
        {
            notifier.sendError(1, "Unknown query type!");
            return;
        }

        ActivityFilter typeList[] = ActivityFilter.values();
        // Both the activity and the period index ActivityFilter, so the period is an
        // ActivityFilter constant too. Absent extras give ACT_FILTER_ALL and
        // ACT_FILTER_WHOLE_TIME, and present values must be in range.
        ActivityFilter typeFilter = typeList[intent.getIntExtra("cz.ixvofen.babycare.ServiceStatistics.ACTION_TYPE", ActivityFilter.ACT_FILTER_ALL.ordinal())];

        ActivityFilter periodList[] =  ActivityFilter.values();
        ActivityFilter period = periodList[intent.getIntExtra("cz.ixvofen.babycare.ServiceStatistics.PERIOD_FILTER", ActivityFilter.ACT_FILTER_WHOLE_TIME.ordinal())];

        // Null when the extra is absent; it is passed unchanged to every query and echoed in the
        // reply.
        String noteType_filter = intent.getStringExtra("cz.ixvofen.babycare.ServiceStatistics.NOTE_FILTER");
        long personId = intent.getLongExtra("cz.ixvofen.babycare.ServiceStatistics.PERSON_FILTER", 0);

        // The override comes before the queries and before the reply is built, so both the
        // database calls and the echoed PERSON_FILTER use SyncManager.PUMPING_PERSON_ID instead of
        // the caller's person.
        if (typeFilter == ActivityFilter.ACT_FILTER_PUMPING)
        {
            // We have a special person here to indicate pumping:
            personId = SyncManager.PUMPING_PERSON_ID;
        }

        // Tag filter, negative when no tag is selected
        int tagFilter = intent.getIntExtra("cz.ixvofen.babycare.ServiceStatistics.ACTION_TAG", -1);

        // Perform actual statistics if the database can be accessed
        database = BabyFeedDatabase.getInstance(BabyFeedApp.getContext());
        // Nothing has been queried yet at this point, so this error reply is the only answer.
        if (database == null)
        {
            notifier.sendError(1, "Unable to connect to database!");
            return;
        }

        // There should be always some answer back including original parameters
        Intent resultIntent = new Intent("cz.ixvofen.babycare.GET_STATISTICS")
                .setPackage(this.getPackageName())
                .putExtra("cz.ixvofen.babycare.RESULT_STATUS", 0)
                .putExtra("cz.ixvofen.babycare.ServiceStatistics.SESSION", session)
                .putExtra("cz.ixvofen.babycare.ServiceStatistics.RESPONSE_TYPE", qType.ordinal())
                .putExtra("cz.ixvofen.babycare.RESULT_PURPOSE", purpose)
                .putExtra("cz.ixvofen.babycare.ServiceStatistics.ACTION_TYPE", typeFilter.ordinal())
                .putExtra("cz.ixvofen.babycare.ServiceStatistics.PERIOD_FILTER", period.ordinal())
                .putExtra("cz.ixvofen.babycare.ServiceStatistics.NOTE_FILTER", noteType_filter)
                .putExtra("cz.ixvofen.babycare.ServiceStatistics.PERSON_FILTER", personId);
        // The echoed PERSON_FILTER is the value after the pumping override. The DEFAULT category
        // is set here just as in sendError, so one receiver filter matches both kinds of reply.
        resultIntent.addCategory("android.intent.category.DEFAULT");

        // Each case adds only its own result extras to resultIntent. Cases that end in an error
        // return early and never reach the final broadcast.
        switch (qType)
        {
            case TOTAL_COUNT:
            {
                int totalCount;

                // Example: a request without ACTION_TAG keeps tagFilter at -1 and uses
                // getTotalCount. Tag 2 uses getTotalCountForTag with 2.
                if (tagFilter < 0) // We have not selected any tag, so we will query for whole group
                {
                    totalCount = database.getTotalCount(
                            personId, typeFilter, period, noteType_filter);
                }
                else
                {
                    // Tag has been selected! Lets query for this particular tag
                    totalCount = database.getTotalCountForTag(
                            personId, typeFilter, period, noteType_filter, tagFilter);
                }

                resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.TOTAL_COUNT", totalCount);
                break;
            }

            // Same tag rule as TOTAL_COUNT; the result is sent as an int under TOTAL_TIME.
            case TOTAL_TIME:
            {
                int totalTime;

                if (tagFilter < 0) // We have not selected any tag, so we will query for whole group
                {
                    totalTime = database.getTotalTime(personId, typeFilter, period, noteType_filter);
                }
                else
                {
                    totalTime = database.getTotalTimeForTag(personId, typeFilter, period, noteType_filter, tagFilter);
                }

                resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.TOTAL_TIME", totalTime);
                break;
            }

            // Same tag rule; the volume comes back as a double.
            case TOTAL_VOLUME:
            {
                double totalVolume;

                if (tagFilter < 0) // We have not selected any tag, so we will query for whole group
                {
                    totalVolume = database.getTotalVolume(
                            personId, typeFilter, period, noteType_filter);
                }
                else
                {
                    totalVolume = database.getTotalVolumeForTag(
                            personId, typeFilter, period, noteType_filter, tagFilter);
                }

                resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.TOTAL_VOLUME", totalVolume);
                break;
            }

            case TOTAL_WEIGHT:
            {
                double totalWeight;

                if (tagFilter < 0) // We have not selected any tag, so we will query for whole group
                {
                    totalWeight = database.getTotalWeight(
                            personId, typeFilter, period, noteType_filter);
                }
                else
                {
                    totalWeight = database.getTotalWeightForTag(
                        personId, typeFilter, period, noteType_filter, tagFilter);
                }

                resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.TOTAL_WEIGHT", totalWeight);

                // TOTAL_VARINT is added only for the food filter, so for any other activity the
                // reply has TOTAL_WEIGHT but no TOTAL_VARINT extra.
                if (typeFilter == ActivityFilter.ACT_FILTER_FOOD)
                {
                    int varint;
                    if (tagFilter < 0) // We have not selected any tag, so we will query for whole group
                    {
                        varint = database.getTotalVarint(personId, typeFilter, period, noteType_filter);
                    }
                    else
                    {
                        varint = database.getTotalVarintForTag(personId, typeFilter, period, noteType_filter, tagFilter);
                    }

                    resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.TOTAL_VARINT", varint);
                }
                break;
            }

            // Every activity here uses the tag queries even when no tag was chosen, so tagFilter may
            // reach the database as -1.
            case TOTAL_PER_TAG:
            {
                int totalCount;
                double totalVolume, totalWeight;
                // Starts at 0 because only the food branch may set it, and that branch still sends
                // the value when there are no records.
                int varint = 0;

                // Each branch chooses which totals it sends, and every branch that replies echoes
                // tagFilter as ACTION_TAG. An activity without a branch gets an error instead of a
                // result.
                switch (typeFilter)
                {
                    case ACT_FILTER_BOTTLE:
                    {
                        // With no bottle records the count is 0, so the volume query is skipped
                        // and 0.0 is sent as TOTAL_VOLUME.
                        totalCount = database.getTotalCountForTag(personId, typeFilter,
                                period, noteType_filter,
                                tagFilter);

                        // Volume is only queried if there was any drinking in bottle
                        totalVolume = totalCount > 0 ?
                                database.getTotalVolumeForTag(personId, typeFilter, period,
                                        noteType_filter, tagFilter) : 0;

                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.TOTAL_COUNT", totalCount);
                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.TOTAL_VOLUME", totalVolume);
                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.ACTION_TAG", tagFilter);
                        break;
                    }

                    case ACT_FILTER_DIAPERS:
                    {
                        // When ACTION_TAG is absent this uses NONE while tagFilter stays -1, so the
                        // database and the echoed tag disagree. A present value must be a valid
                        // DiaperPottyTag ordinal.
                        DiaperPottyTag dTagList[] = DiaperPottyTag.values();
                        DiaperPottyTag dRequestTag =
                                dTagList[intent.getIntExtra("cz.ixvofen.babycare.ServiceStatistics.ACTION_TAG", DiaperPottyTag.NONE.ordinal())];

                        // The diaper count is keyed by the DiaperPottyTag read from ACTION_TAG,
                        // not by tagFilter, and gets no activity filter argument.
                        totalCount = database.getDiaperCount
                                (personId,
                                        dRequestTag,
                                        period,
                                        noteType_filter);

                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.TOTAL_COUNT", totalCount);
                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.ACTION_TAG", tagFilter);
                        break;
                    }

                    case ACT_FILTER_POTTY:
                    {
                        DiaperPottyTag dTagList[] = DiaperPottyTag.values();
                        DiaperPottyTag dRequestTag =
                                dTagList[intent.getIntExtra("cz.ixvofen.babycare.ServiceStatistics.ACTION_TAG", DiaperPottyTag.NONE.ordinal())];

                        // Potty reads the same DiaperPottyTag extra as diapers but counts through
                        // getPottyCount.
                        totalCount = database.getPottyCount
                                (personId,
                                        dRequestTag,
                                        period,
                                        noteType_filter);
                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.TOTAL_COUNT", totalCount);
                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.ACTION_TAG", tagFilter);
                        break;
                    }

                    case ACT_FILTER_HEALTH:
                    {
                        // TOTAL_COUNT is added before the temperature check, so it is present for
                        // every health tag.
                        totalCount = database.getTotalCountForTag(personId, typeFilter,
                                period, noteType_filter,
                                tagFilter);
                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.TOTAL_COUNT", totalCount);

                        double minTemp, maxTemp;
                        // MIN_TEMPERATURE and MAX_TEMPERATURE appear only for the temperature tag with
                        // at least one record, so receivers must treat them as optional.
                        if (totalCount > 0 && tagFilter == ActionDialogFragment.FLAG_TEMPERATURE) {
                            // This tag also returns min/max temperature
                            minTemp = database.getMinTemperature(personId, typeFilter,
                                    period, noteType_filter, tagFilter);

                            // Both temperature queries run only inside the guarded block, so no
                            // min/max query runs for other tags or when there are no records.
                            maxTemp = database.getMaxTemperature(personId, typeFilter,
                                    period, noteType_filter, tagFilter);

                            resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.MIN_TEMPERATURE", minTemp);
                            resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.MAX_TEMPERATURE", maxTemp);
                        }
                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.ACTION_TAG", tagFilter);
                        break;
                    }

                    case ACT_FILTER_FOOD:
                    {
                        totalCount = database.getTotalCountForTag(personId, typeFilter,
                                period, noteType_filter,
                                tagFilter);

                        // Weight and the value below are queried only when there are food records;
                        // otherwise both are sent as 0.
                        totalWeight = totalCount > 0 ?
                                database.getTotalWeightForTag(personId, typeFilter, period,
                                        noteType_filter, tagFilter) : 0;

                        if (totalCount > 0)
                        {
                            varint = database.getTotalVarintForTag(personId, typeFilter, period,
                                    noteType_filter, tagFilter);
                        }

                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.TOTAL_COUNT", totalCount);
                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.TOTAL_WEIGHT", totalWeight);
                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.TOTAL_VARINT", varint);
                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.ACTION_TAG", tagFilter);
                        break;
                    }

                    case ACT_FILTER_BREAST:
                    case ACT_FILTER_PUMPING:
                    {
                        // The database gets the enum ordinal while the reply echoes tagFilter. These
                        // match only when ACTION_TAG was present; when it is absent, the query
                        // uses NONE and the echo is -1.
                        ActionTag bTagList[] = ActionTag.values();
                        ActionTag bRequestTag =
                                bTagList[intent.getIntExtra("cz.ixvofen.babycare.ServiceStatistics.ACTION_TAG", ActionTag.NONE.ordinal())];

                        // For pumping, personId already holds PUMPING_PERSON_ID from the override
                        // above, so breast and pumping differ here by person as well as by filter.
                        totalCount = database.getTotalCountForTag
                                (personId, typeFilter, period,
                                        noteType_filter, bRequestTag.ordinal());

                        totalVolume = totalCount > 0 ?
                                database.getTotalVolumeForTag(personId, typeFilter, period,
                                        noteType_filter, bRequestTag.ordinal()) : 0;

                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.TOTAL_COUNT", totalCount);
                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.TOTAL_VOLUME", totalVolume);
                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.ACTION_TAG", tagFilter);
                        break;
                    }

                    case ACT_FILTER_ACTIVITIES:
                    {
                        // Get activity period and total count if available
                        int timeMinutes = 0;
                        // The time query runs only when the count is positive; otherwise
                        // TOTAL_TIME is sent as 0.
                        totalCount = database.getTotalCountForTag(personId, typeFilter, period, noteType_filter, tagFilter);
                        if (totalCount > 0) {
                            timeMinutes = database.getTotalTimeForTag(personId, typeFilter, period, noteType_filter, tagFilter);
                        }

                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.TOTAL_COUNT", totalCount);
                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.TOTAL_TIME", timeMinutes);
                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.ACTION_TAG", tagFilter);
                        break;
                    }

                    case ACT_FILTER_NOTE:
                    {
                        // Notes return only a count for the tag.
                        totalCount = database.getTotalCountForTag(personId, typeFilter, period, noteType_filter, tagFilter);
                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.TOTAL_COUNT", totalCount);
                        resultIntent.putExtra("cz.ixvofen.babycare.ServiceStatistics.ACTION_TAG", tagFilter);
                        break;
                    }

                    // Example: a TOTAL_PER_TAG request sent without ACTION_TYPE gets
                    // ACT_FILTER_ALL, which has no branch above and ends here.
                    default:
                        // Request cannot be fullfilled since the activity does not have tags
                        notifier.sendError(1, "Selected activity filter does not have tags!");
                        // Returning skips the final broadcast, so the caller gets only this error
                        // reply.
                        return;
                }
                // Leaves the outer switch so that the filled resultIntent is broadcast.
                break;
            }

            // UNKNOWN has already returned above, so GROWTH_DATA reaches this case, and its
            // message reads "Unknown query type: 6".
            default:
                notifier.sendError(1, "Unknown query type: " + Integer.toString(qType.ordinal()));
                return;
        }

        // Reached only after a successful case, and sent through the same in-process broadcaster
        // as the errors.
        notifier.getBroadcaster().sendBroadcast(resultIntent);
    }
}
