/*
 * Statistics requests are handed straight to ServiceStatistics, and each reply is caught by a
 * LocalBroadcastManager receiver registered for the GET_STATISTICS action. Records are seeded
 * through BabyFeedDatabase first, and `query` builds each request. `setUp` clears singletons
 * before opening the database and registers the receiver. `tearDown` unregisters it and sets the
 * session floor back to 0, so a floor raised in one test does not reach the next. `ask` expects
 * exactly one reply per request and removes it, which leaves `replies` empty for the next call.
 */
package cz.ixvofen.babyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cz.ixvofen.babyfeed.utils.DisplayUtils;
import data.BabyFeedDatabase;
import model.Gender;
import types.ActivityFilter;
import types.ActivityType;

/** Statistics queries sent to the real service, answered by the broadcast the app's receivers get. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStatisticsTest {
    /**
     * Request and reply share these extra keys, so the reply is read back under the same prefixed
     * names.
     */
    private static final String P = "cz.ixvofen.babycare.ServiceStatistics.";
    /**
     * The receiver appends replies in arrival order; `ask` takes the first and removes it.
     */
    private final List<Intent> replies = new ArrayList<>();
    private BroadcastReceiver receiver;
    private BabyFeedDatabase db;
    private long now;

    @Before
    public void setUp() {
        // Runs before `getInstance` below, so singletons left by an earlier test are cleared
        // first.
        AppHost.resetSingletons();
        Context app = RuntimeEnvironment.getApplication();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("cz.ixvofen.babycare.GET_STATISTICS");
        // A filter that lists CATEGORY_DEFAULT also matches broadcasts carrying that category;
        // without it, such a reply would not reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        db = BabyFeedDatabase.getInstance(app);
        // Read once so that every seeded record and the today period are measured from the same
        // instant.
        now = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        // Undoes the floor of 10 set in the error test; otherwise later requests with session 7
        // would be ignored.
        ServiceStatistics.setSessionFloor(0);
    }

    private Intent ask(Intent request) {
        request.setClass(RuntimeEnvironment.getApplication(), ServiceStatistics.class);
        // `create()` runs the service's onCreate, and `onHandleIntent` is then called directly so
        // the query runs on the test thread.
        ServiceStatistics service = Robolectric.buildService(ServiceStatistics.class, request).create().get();
        service.onHandleIntent(request);
        // LocalBroadcastManager delivers through the main looper, so the reply only lands in
        // `replies` after idling.
        ShadowLooper.idleMainLooper();
        assertEquals(1, replies.size());
        return replies.remove(0);
    }

    /**
     * Enums travel as ordinals, so reordering constants in QueryType or ActivityFilter changes
     * what the service reads.
     */
    private Intent query(ServiceStatistics.QueryType q, ActivityFilter type, long person) {
        return new Intent()
                .putExtra(P + "SESSION", 7L)
                .putExtra(P + "QUERY_TYPE", q.ordinal())
                .putExtra("cz.ixvofen.babycare.RESULT_PURPOSE", 3)
                .putExtra(P + "ACTION_TYPE", type.ordinal())
                .putExtra(P + "PERIOD_FILTER", ActivityFilter.ACT_FILTER_TODAY.ordinal())
                .putExtra(P + "PERSON_FILTER", person);
    }

    private void record(long person, ActivityType type, long start, long end, long pause, int flag, double volume) {
        ContentValues v = new ContentValues();
        v.put("person_id", person);
        v.put("type", type.ordinal());
        v.put("start", start);
        v.put("end", end);
        v.put("pause", pause);
        v.put("event_flag", flag);
        v.put("volume", volume);
        db.insertRecord(v);
    }

    @Test
    public void totalsOfTheChildsRecordsComeBackWithTheRequest() {
        // A second child with a bottle feed shows that the person filter keeps Ben's records out
        // of Anna's totals.
        long anna = db.insertChild("Anna", now, 0, Gender.GIRL, 3.5, 52, 0, DisplayUtils.DEFAULT_FILTER_TYPES);
        long ben = db.insertChild("Ben", now, 0, Gender.BOY, 3.5, 52, 1, DisplayUtils.DEFAULT_FILTER_TYPES);
        record(anna, ActivityType.BOTTLE_FEED, now - 600_000, now - 300_000, 0, BabyFeedDatabase.FLAG_DONE, 60);
        record(anna, ActivityType.BOTTLE_FEED, now - 60_000, now, 0, BabyFeedDatabase.FLAG_DONE, 90);
        record(ben, ActivityType.BOTTLE_FEED, now - 60_000, now, 0, BabyFeedDatabase.FLAG_DONE, 100);
        // 90 minutes asleep less a 10-minute pause; the running sleep has no time yet.
        record(anna, ActivityType.SLEEPING, now - 5_400_000, now, 600_000, BabyFeedDatabase.FLAG_DONE, 0);
        record(anna, ActivityType.SLEEPING, now - 60_000, 0, 0, BabyFeedDatabase.FLAG_RUNNING, 0);

        Intent count = ask(query(ServiceStatistics.QueryType.TOTAL_COUNT, ActivityFilter.ACT_FILTER_BOTTLE, anna));
        assertEquals(0, count.getIntExtra("cz.ixvofen.babycare.RESULT_STATUS", -1));
        // Only Anna's two bottle feeds count: 2, while Ben's third is filtered out by person.
        assertEquals(2, count.getIntExtra(P + "TOTAL_COUNT", -1));
        // The reply echoes the request's session, purpose, action, period and person. NOTE_FILTER
        // stays null because the request set none.
        assertEquals(7L, count.getLongExtra(P + "SESSION", 0));
        assertEquals(ServiceStatistics.QueryType.TOTAL_COUNT.ordinal(), count.getIntExtra(P + "RESPONSE_TYPE", -1));
        assertEquals(3, count.getIntExtra("cz.ixvofen.babycare.RESULT_PURPOSE", 0));
        assertEquals(ActivityFilter.ACT_FILTER_BOTTLE.ordinal(), count.getIntExtra(P + "ACTION_TYPE", -1));
        assertEquals(ActivityFilter.ACT_FILTER_TODAY.ordinal(), count.getIntExtra(P + "PERIOD_FILTER", -1));
        assertEquals(anna, count.getLongExtra(P + "PERSON_FILTER", 0));
        assertNull(count.getStringExtra(P + "NOTE_FILTER"));

        Intent volume = ask(query(ServiceStatistics.QueryType.TOTAL_VOLUME, ActivityFilter.ACT_FILTER_BOTTLE, anna));
        // 60 + 90 from Anna's feeds gives 150; Ben's 100 is not added.
        assertEquals(150.0, volume.getDoubleExtra(P + "TOTAL_VOLUME", -1), 1e-9);
        assertEquals(ServiceStatistics.QueryType.TOTAL_VOLUME.ordinal(), volume.getIntExtra(P + "RESPONSE_TYPE", -1));

        Intent time = ask(query(ServiceStatistics.QueryType.TOTAL_TIME, ActivityFilter.ACT_FILTER_SLEEPING, anna));
        // The result is in minutes: 5,400,000 − 600,000 = 4,800,000 ms, divided by 60,000, gives
        // 80. The running sleep, with end 0 and FLAG_RUNNING, adds nothing.
        assertEquals(80, time.getIntExtra(P + "TOTAL_TIME", -1));
        assertEquals(ActivityFilter.ACT_FILTER_SLEEPING.ordinal(), time.getIntExtra(P + "ACTION_TYPE", -1));
    }

    @Test
    public void anOldSessionAndAnUnknownQueryGetTheErrorReply() {
        // Session 9 is below the floor of 10 and is refused. Session 10, used next, equals the
        // floor and gets past the check.
        ServiceStatistics.setSessionFloor(10);
        Intent old = query(ServiceStatistics.QueryType.TOTAL_COUNT, ActivityFilter.ACT_FILTER_ALL, 0)
                .putExtra(P + "SESSION", 9L);
        Intent ignored = ask(old);
        // Status 1 marks an error reply, against 0 for the successful replies above.
        assertEquals(1, ignored.getIntExtra("cz.ixvofen.babycare.RESULT_STATUS", 0));
        assertEquals("Ignored session!", ignored.getStringExtra("cz.ixvofen.babycare.RESULT_ERR_MSG"));

        // This request has no QUERY_TYPE extra, so it fails on the query type rather than on the
        // session.
        Intent unknown = ask(new Intent().putExtra(P + "SESSION", 10L));
        assertEquals(1, unknown.getIntExtra("cz.ixvofen.babycare.RESULT_STATUS", 0));
        assertEquals("Unknown query type!", unknown.getStringExtra("cz.ixvofen.babycare.RESULT_ERR_MSG"));
    }
}
