/*
 * Tests Health Connect syncing and route lookups against connect-testing's
 * FakeHealthConnectClient. The ShadowHealthConnect companion hands this fake to the app once the
 * test marks the SDK available. Records are inserted with UTC timestamps on a day two days back,
 * and @Before also stubs the plain and per-period aggregate answers. A test then launches the
 * activity, posts hc.* commands and waits for the matching replies; what a sync sent is read from
 * stub.healthSessions and stub.imports. The last sync time lives in the fenviro.hc preferences,
 * which tests write to decide whether a launch starts a sync by itself.
 */
package com.fenviro.app

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.MutableStub
import androidx.health.connect.client.testing.stubs.stub
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Velocity
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset.UTC
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HealthTest : AppTest() {
    /**
     * JUnit builds a fresh test instance per test, so each test gets its own fake and inserted
     * records don't carry over.
     */
    private val fake = FakeHealthConnectClient()
    private val permissions get() = fake.permissionController as FakePermissionController
    /**
     * Two days back, so every record lies fully in the past, including a night that starts the
     * evening before.
     */
    private val day: LocalDate = LocalDate.now(UTC).minusDays(2)
    private fun at(hhmm: String, d: LocalDate = day): Instant = d.atTime(java.time.LocalTime.parse(hhmm)).toInstant(UTC)
    private fun meta() = Metadata.manualEntry()

    /**
     * A 30-minute session (1800 s) with null or empty optional fields; callers vary only the
     * start, the route and the exercise type.
     */
    private fun run(start: Instant, route: ExerciseRouteResult = ExerciseRouteResult.NoData(), type: Int = ExerciseSessionRecord.EXERCISE_TYPE_RUNNING) =
        ExerciseSessionRecord(start, UTC, start.plusSeconds(1800), UTC, meta(), type, null, null, emptyList(), emptyList(), route, null)

    /** Inserts [r]; returns the ids the fake gave them. */
    private fun insert(vararg r: Record) = runBlocking { fake.insertRecords(r.toList()).recordIdsList }

    /**
     * The casts are needed because AggregationResult takes a map keyed by AggregateMetric<Any>,
     * while these metrics are typed to Long and Length.
     */
    @Suppress("UNCHECKED_CAST")
    @Before fun available() {
        ShadowHealthConnect.status = HealthConnectClient.SDK_AVAILABLE
        ShadowHealthConnect.client = fake
        // 8000 steps for the whole of day come back as a single period group, matching the days
        // count of 1 expected later.
        val steps = AggregationResult(metrics = mapOf(StepsRecord.COUNT_TOTAL to 8000L) as Map<AggregateMetric<Any>, Any>)
        fake.overrides.aggregate = stub(AggregationResult(metrics = mapOf(DistanceRecord.DISTANCE_TOTAL to Length.meters(5000.0)) as Map<AggregateMetric<Any>, Any>))
        fake.overrides.aggregateGroupByPeriod = stub<List<AggregationResultGroupedByPeriod>>(listOf(AggregationResultGroupedByPeriod(steps, day.atStartOfDay(), day.plusDays(1).atStartOfDay(), false)))
    }

    /**
     * statusAndConnect also calls this mid-test to switch the SDK off.
     */
    @After fun unavailable() {
        ShadowHealthConnect.status = HealthConnectClient.SDK_UNAVAILABLE
        ShadowHealthConnect.client = null
    }

    private val prefs get() = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("fenviro.hc", 0)

    /** A last sync ten minutes ago (and no track version, so the full window is read): launch starts no sync. */
    private fun recentSync(): Long = (System.currentTimeMillis() - 10 * 60_000).also { prefs.edit().putLong("lastSyncMs", it).commit() }

    /**
     * Counts the replies first, so that a done or error left by an earlier sync in the same test
     * can't end the wait. Returns the newest terminal reply of this sync.
     */
    private fun syncAndWait(a: MainActivity): org.json.JSONObject {
        val before = replies.size
        post(a, """{"cmd":"hc.sync"}""")
        await { replies.drop(before).any { it.getString("type") in setOf("hc.done", "hc.error") } }
        return replies.drop(before).last { it.getString("type") in setOf("hc.done", "hc.error") }
    }

    @Test fun statusAndConnect() {
        val a = launch().get()
        // Revoking the one REQUIRED permission makes the status report exactly one missing
        // permission.
        permissions.revokePermission(HealthSync.REQUIRED)
        post(a, """{"cmd":"hc.status"}""")
        val s = replies("hc.status").last()
        assertEquals("available", s.getString("sdk"))
        assertFalse(s.getBoolean("granted"))
        assertEquals(1, s.getInt("missing"))
        post(a, """{"cmd":"hc.connect"}""")
        // hc.connect asks for every permission in PERMISSIONS, not only the missing one.
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.toSet().containsAll(HealthSync.PERMISSIONS))

        // With the SDK switched off, status reads not_installed, and connect sends the user to a
        // market: URI instead of asking for permissions.
        unavailable()
        post(a, """{"cmd":"hc.status"}""")
        assertEquals("not_installed", replies("hc.status").last().getString("sdk"))
        post(a, """{"cmd":"hc.connect"}""")
        assertEquals("market", shadowOf(a).nextStartedActivity.data!!.scheme)
    }

    @Test fun syncUploadsWorkoutsTracksNightsAndHrv() {
        signIn()
        val start = at("08:00")
        // The trailing [0] keeps only the id of the 08:00 run, which keys its upload in
        // healthSessions. The ten-day-old run is a second session. The distance, speed and
        // heart-rate records fall inside the first run. The sleeps are a full night, a spell
        // inside it and an afternoon nap; the HRV readings are two in the night and one at noon.
        val uid = insert(run(start), run(Instant.now().minus(Duration.ofDays(10))),
            DistanceRecord(start, UTC, start.plusSeconds(60), UTC, Length.meters(200.0), meta()),
            DistanceRecord(start.plusSeconds(60), UTC, start.plusSeconds(120), UTC, Length.meters(210.0), meta()),
            DistanceRecord(start.plusSeconds(20), UTC, start.plusSeconds(50), UTC, Length.meters(50.0), meta()),
            DistanceRecord(start.plusSeconds(150), UTC, start.plusSeconds(180), UTC, Length.meters(100.0), meta()),
            SpeedRecord(start, UTC, start.plusSeconds(10), UTC, listOf(SpeedRecord.Sample(start, Velocity.metersPerSecond(3.0)),
                SpeedRecord.Sample(start.plusSeconds(2), Velocity.metersPerSecond(3.2)), SpeedRecord.Sample(start.plusSeconds(7), Velocity.metersPerSecond(4.0))), meta()),
            HeartRateRecord(start, UTC, start.plusSeconds(10), UTC, listOf(HeartRateRecord.Sample(start.plusSeconds(1), 100), HeartRateRecord.Sample(start.plusSeconds(3), 111)), meta()),
            SleepSessionRecord(at("23:00", day.minusDays(1)), UTC, at("07:00"), UTC, meta(), null, null, emptyList()),
            SleepSessionRecord(at("01:00"), UTC, at("04:00"), UTC, meta(), null, null, emptyList()),
            SleepSessionRecord(at("13:00"), UTC, at("14:30"), UTC, meta(), null, null, emptyList()),
            HeartRateVariabilityRmssdRecord(at("23:15", day.minusDays(1)), UTC, 40.0, meta()),
            HeartRateVariabilityRmssdRecord(at("06:40"), UTC, 50.0, meta()),
            HeartRateVariabilityRmssdRecord(at("12:00"), UTC, 90.0, meta()))[0]
        // Set after the inserts, so the hc.sync posted below is the only sync that uploads them.
        recentSync()
        val a = launch().get()
        val done = syncAndWait(a)
        assertTrue(replies("hc.progress").isNotEmpty())
        // Expected counts are two sessions, one day from the stubbed group, one night and one HRV
        // day. The 01:00 sleep lies inside the night and the 13:00 nap is not counted as one.
        assertEquals("{\"sessions\":2,\"days\":1,\"nights\":1,\"hrv\":1,\"skipped\":0}", done.getJSONObject("counts").toString())
        val track = stub.healthSessions.getValue(uid).getJSONObject("track")
        // Cumulative metres: 200 by 60 s, 410 by 120 s, flat to 150 s across the gap, then 510 by
        // 180 s. The 20 to 50 s record overlaps the first and adds nothing.
        assertEquals("[[0,0],[60,200],[120,410],[150,410],[180,510]]", track.getJSONArray("dist").toString())
        // The expected speed and heart rate fall in five-second steps. Speeds of 3.0 and 3.2 at 0
        // s and 2 s give 3.1, and 4.0 at 7 s lands at 5. Heart rates of 100 and 111 average 105.5,
        // expected as 106.
        assertEquals("[[0,3.1],[5,4]]", track.getJSONArray("speed").toString())
        assertEquals("[[0,106]]", stub.healthSessions.getValue(uid).getJSONArray("hr").toString())
        val night = stub.imports[0].getJSONArray("nights").getJSONObject(0)
        // The night from 23:00 the evening before to 07:00 is dated by the day it ends and lasts 8
        // h, which is 28800 s.
        assertEquals(day.toString() to 28800, night.getString("date") to night.getInt("dur_s"))
        // Readings of 40 and 50 fall in that night and average 45; the 90 at noon is left out.
        assertEquals("[{\"date\":\"$day\",\"rmssd\":45}]", stub.imports[0].getJSONArray("hrv").toString())

        // The next sync reads from three days before the first one's start.
        val again = syncAndWait(a).getJSONObject("counts")
        // The ten-day-old run now lies outside the window. The run two days back lies inside it
        // but was already sent, so it counts as skipped, not uploaded.
        assertEquals(0 to 1, again.getInt("sessions") to again.getInt("skipped"))
    }

    @Test fun workoutsGoInBatchesWithDailyDataOnTheFirst() {
        signIn()
        insert(*Array(60) { run(at("06:00").plusSeconds(it * 60L), type = ExerciseSessionRecord.EXERCISE_TYPE_WALKING) })
        recentSync()
        syncAndWait(launch().get())
        // Sessions go in batches of at most 25, so 60 become 25, 25 and 10, and only the first
        // request carries daily data.
        assertEquals(listOf(25, 25, 10), stub.imports.map { it.getJSONArray("sessions").length() })
        assertEquals(listOf(true, false, false), stub.imports.map { it.has("days") })
    }

    @Test fun syncErrorsLeaveTheLastSyncAlone() {
        val last = recentSync()
        val a = launch().get()
        permissions.revokePermission(HealthSync.REQUIRED)
        // signIn was never called, so once the permission is back the sync fails on sign-in
        // instead.
        assertEquals("no_permission", syncAndWait(a).getString("code"))
        permissions.grantPermission(HealthSync.REQUIRED)
        assertEquals("unauthenticated", syncAndWait(a).getString("code"))
        // Neither failed sync may move lastSync, so status still shows the value that recentSync
        // wrote.
        assertEquals(last, replies("hc.status").last().getLong("lastSync"))
    }

    @Test fun resumeSyncsWhenTheLastSyncIsOverAnHourOld() {
        signIn()
        recentSync()
        launch()
        // Half a second plus an idled looper gives any launch-time sync room to run, so empty
        // imports means none started.
        Thread.sleep(500); idle()
        assertTrue(stub.imports.isEmpty())
        // Two hours old is past the one-hour limit, so the next launch syncs by itself.
        prefs.edit().putLong("lastSyncMs", System.currentTimeMillis() - 2 * 3600_000).commit()
        launch()
        await { stub.imports.size == 1 }
        // No sessions were inserted, yet an import is still sent and carries daily data.
        assertEquals(0, stub.imports[0].getJSONArray("sessions").length())
        assertTrue(stub.imports[0].has("days"))
    }

    @Test fun routeComesBackOrSaysWhyNot() {
        val pts = (0..2).map { ExerciseRoute.Location(at("08:00").plusSeconds(it.toLong()), 46.0 + it / 1000.0, 14.0, null, null, null) }
        // The ids of a run with a three-point route and of a run whose route needs consent.
        val (route, consent) = insert(run(at("08:00"), ExerciseRouteResult.Data(ExerciseRoute(pts))),
            run(at("10:00"), ExerciseRouteResult.ConsentRequired()))
        // connect-testing's own readRecord does not find inserted records by id: answer from readRecords.
        val byId = runBlocking { fake.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, TimeRangeFilter.after(Instant.EPOCH))).records }
            .associateBy { it.metadata.id }
        fake.overrides.readRecord = MutableStub { id: String -> ReadRecordResponse(byId.getValue(id)) }
        val a = launch().get()
        post(a, """{"cmd":"hc.route","uid":"$route"}""")
        await { replies("hc.route").isNotEmpty() }
        // Route points come back as latitude and longitude pairs, in time order.
        assertEquals(JSONArray("[[46,14],[46.001,14],[46.002,14]]").toString(), replies("hc.route").last().getJSONArray("route").toString())
        post(a, """{"cmd":"hc.route","uid":"$consent"}""")
        // An interactive request for the consent-bound route starts an activity for result, to ask
        // the user.
        await { shadowOf(a).peekNextStartedActivityForResult() != null }
        for ((uid, reason) in listOf(consent to "consent", "nobody" to "none")) {
            // With interactive false nothing is started, and the reply gives the reason: consent
            // for the consent-bound run, none for an unknown id.
            post(a, """{"cmd":"hc.route","uid":"$uid","interactive":false}""")
            // Waiting on the uid keeps each check from reading the reply left by the previous
            // iteration.
            await { replies("hc.route").last().getString("uid") == uid }
            assertEquals(reason, replies("hc.route").last().getString("reason"))
        }
    }
}
