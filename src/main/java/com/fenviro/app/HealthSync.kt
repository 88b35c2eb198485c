/*
 * Reads exercise sessions, per-day steps and resting heart rate, sleep sessions and overnight HRV
 * from Health Connect, turns each into JSON rows and posts them in batches through Api.post. sync
 * is the entry point: it checks the exercise read grant and picks a window, either the full
 * look-back or a delta from the last sync minus an overlap. It then summarises each session
 * (summarise, track, hrSeries), builds dailyTotals, nights and hrv, and uploads. Three values
 * persist in SharedPreferences: the last sync time, the track version and a changes token.
 * hasNewSessions and canSyncInBackground serve background checks, and route reads one session's
 * GPS path.
 */
package com.fenviro.app

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Length
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.reflect.KClass
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads workouts, daily totals, sleep and HRV from Health Connect
 * and uploads them to the linked Fenviro account.
 */
class HealthSync(private val context: Context) {

    /**
     * Private preferences file holding the last sync time, the track version that sync last
     * completed with, and the changes token used by hasNewSessions.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Lazy, so constructing HealthSync or calling sdkStatus never creates the client; the first
     * member that touches client creates it.
     */
    private val client by lazy { HealthConnectClient.getOrCreate(context) }

    /** Availability of Health Connect for the provider package. */
    fun sdkStatus(): Int = HealthConnectClient.getSdkStatus(context, PROVIDER)

    /**
     * 0 means no completed sync, which makes sync read the full look-back. The setter is private
     * and only sync writes it; apply() writes the value asynchronously.
     */
    var lastSyncMs: Long
        get() = prefs.getLong(KEY_LAST, 0L)
        private set(v) = prefs.edit().putLong(KEY_LAST, v).apply()

    /** Read permissions plus routes, and history and background reads where supported. */
    fun permissionsToRequest(): Set<String> = buildSet {
        // The per-type read permissions are always requested, whatever the feature status.
        addAll(PERMISSIONS)
        // The route permission is always requested too; route() depends on it to get route data
        // instead of ConsentRequired.
        add(EXERCISE_ROUTES)
        // History and background permissions are added only when the provider reports the matching
        // feature as available.
        if (historySupported()) add(HISTORY)
        if (featureAvailable(FEATURE_BACKGROUND_READ)) add(BACKGROUND)
    }

    /**
     * Any exception from the feature query counts as unsupported rather than failing permission
     * building.
     */
    private fun historySupported(): Boolean = runCatching {
        client.features.getFeatureStatus(FEATURE_HISTORY) == FEATURE_STATUS_AVAILABLE
    }.getOrDefault(false)

    /**
     * Returns permission strings; callers test membership against PERMISSIONS, REQUIRED, HISTORY
     * and BACKGROUND.
     */
    suspend fun granted(): Set<String> =
        client.permissionController.getGrantedPermissions()

    /** Counts reported by the upload, summed over all batches. */
    data class Result(
        val sessions: Int, val days: Int, val nights: Int, val hrv: Int, val skipped: Int,
    )

    /**
     * sync reports done = 0 and total = 0 when a stage starts and its size is not known yet.
     */
    data class Progress(val stage: String, val done: Int, val total: Int)

    /**
     * Runs on Dispatchers.IO, so onProgress is also called from that dispatcher. It throws
     * SyncException with code "no_permission" before reading anything, and upload failures surface
     * as SyncException with another code.
     */
    suspend fun sync(onProgress: (Progress) -> Unit): Result = withContext(Dispatchers.IO) {
        val granted = granted()
        if (REQUIRED !in granted) {
            throw SyncException("Allow Fenviro to read exercise in Health Connect.", "no_permission")
        }

        // Captured once so the read window's end and the stored lastSyncMs are the same instant.
        val now = Instant.now()
        // Without the history grant, a full read goes back 30 days; with it, FIRST_SYNC_DAYS
        // (365).
        val historyMax = if (HISTORY in granted) FIRST_SYNC_DAYS else 30L

        // After a sync with the current track version, re-read only from the last sync
        // (minus an overlap); otherwise read the full look-back.
        val delta = lastSyncMs != 0L && prefs.getInt(KEY_TRACK_V, 0) >= TRACK_VERSION

        // Example: a last sync at noon on some day gives from = noon three days earlier, so
        // records written late for that span are read again and re-sent.
        val from = if (delta) {
            Instant.ofEpochMilli(lastSyncMs).minus(Duration.ofDays(OVERLAP_DAYS))
        } else {
            now.minus(Duration.ofDays(historyMax))
        }
        // Shared by workouts, sleep and HRV; dailyTotals gets from and now separately so it can
        // widen the start to local midnight.
        val range = TimeRangeFilter.between(from, now)

        // Checks a record type's read permission against the grant snapshot taken at the start of
        // this sync, not a fresh query.
        val can = { type: KClass<out Record> -> read(type) in granted }

        // ---- workouts ----
        onProgress(Progress("Reading workouts", 0, 0))
        // Every session in the window from every origin, with all pages loaded into memory.
        val sessions = readAll(ExerciseSessionRecord::class, range)
        // Sessions are summarised one after another. Progress reports i + 1 just before session i
        // is summarised, and each summary makes its own aggregate and read calls.
        val sessionJson = sessions.mapIndexed { i, s ->
            onProgress(Progress("Reading workouts", i + 1, sessions.size))
            summarise(s, can)
        }

        // ---- daily totals — steps and resting HR per day ----
        onProgress(Progress("Reading daily data", 0, 0))
        // The device zone decides where each daily bucket begins and ends.
        val zone = ZoneId.systemDefault()
        // The daily query is skipped only when neither steps nor resting heart rate may be read.
        val days = if (can(StepsRecord::class) || can(RestingHeartRateRecord::class)) {
            dailyTotals(from, now, zone, can)
        } else JSONArray()

        // ---- sleep and HRV ----
        val nights = if (can(SleepSessionRecord::class)) nights(range) else JSONArray()
        // Sleep and HRV each need their own permission and otherwise upload as empty arrays.
        val hrv = if (can(HeartRateVariabilityRmssdRecord::class)) hrv(range) else JSONArray()

        // ---- upload, batched ----
        // Daily data, sleep and HRV go with the first batch only; workouts in batches.
        var total = Result(0, 0, 0, 0, 0)
        // Example: 60 summaries split into 25, 25 and 10, giving three upload requests.
        val batch = sessionJson.chunked(SESSIONS_PER_BATCH)
        // With no sessions, one request is still sent so the daily, sleep and HRV arrays reach the
        // server.
        val slices = if (batch.isEmpty()) listOf(emptyList()) else batch

        // Progress shows i batches finished out of slices.size. No final report of all batches
        // done is sent.
        slices.forEachIndexed { i, sessionsSlice ->
            onProgress(Progress("Uploading", i, slices.size))
            val body = JSONObject().put("sessions", JSONArray(sessionsSlice))
            // Attaching these only at i == 0 keeps them from being counted once per batch.
            if (i == 0) body.put("days", days).put("nights", nights).put("hrv", hrv)
            // A failing batch throws out of sync before lastSyncMs is saved, so the next run reads
            // the same window and sends earlier batches again.
            val r = upload(body)
            // A count the server omits adds 0 through optInt.
            total = Result(
                total.sessions + r.optInt("sessions"),
                total.days + r.optInt("days"),
                total.nights + r.optInt("nights"),
                total.hrv + r.optInt("hrv"),
                total.skipped + r.optInt("skipped"),
            )
        }

        // Reached only when every batch uploaded; this is what turns the next sync into a delta
        // read.
        lastSyncMs = now.toEpochMilli()
        // Storing TRACK_VERSION marks that a full read was done with the current track format; a
        // lower stored value forces a full look-back.
        prefs.edit().putInt(KEY_TRACK_V, TRACK_VERSION).apply()
        // The summed server counts, not the number of rows sent.
        total
    }

    /**
     * Read every page of a record type, 1000 records per page, optionally limited to
     * a single data origin.
     */
    private suspend fun <T : Record> readAll(
        type: KClass<T>,
        range: TimeRangeFilter,
        origin: String? = null,
    ): List<T> {
        // Every page is kept, so memory grows with the number of matching records.
        val out = mutableListOf<T>()
        var token: String? = null
        do {
            // An empty dataOriginFilter applies no origin filter; a given package name restricts
            // the read to records written by that app.
            val res = client.readRecords(
                ReadRecordsRequest(
                    type,
                    timeRangeFilter = range,
                    dataOriginFilter = origin?.let { setOf(DataOrigin(it)) } ?: emptySet(),
                    pageToken = token,
                    pageSize = 1000,
                )
            )
            out += res.records
            // A null page token means the last page was read and ends the loop.
            token = res.pageToken
        } while (token != null)
        return out
    }

    /**
     * The local wall-clock time of an instant, in the offset it was recorded with,
     * or the system zone's offset when none was recorded.
     */
    private fun localOf(t: Instant, offset: ZoneOffset?): LocalDateTime =
        LocalDateTime.ofInstant(t, offset ?: ZoneId.systemDefault().rules.getOffset(t))

    /**
     * Builds the upload row for one session. Each metric comes first from the session's own app
     * and then from all apps over the same window. Runs also get a track.
     */
    private suspend fun summarise(
        s: ExerciseSessionRecord,
        can: (KClass<out Record>) -> Boolean,
    ): JSONObject {
        // The writing app's package, used both as the preferred origin and as the "app" field.
        val pkg = s.metadata.dataOrigin.packageName
        val range = TimeRangeFilter.between(s.startTime, s.endTime)

        // Only metrics whose record type may be read are requested, so an aggregate never names a
        // type without a grant.
        val metrics = buildSet {
            if (can(DistanceRecord::class)) add(DistanceRecord.DISTANCE_TOTAL)
            if (can(StepsRecord::class)) add(StepsRecord.COUNT_TOTAL)
            if (can(ActiveCaloriesBurnedRecord::class)) add(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
            if (can(TotalCaloriesBurnedRecord::class)) add(TotalCaloriesBurnedRecord.ENERGY_TOTAL)
            if (can(ElevationGainedRecord::class)) add(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)
            if (can(PowerRecord::class)) add(PowerRecord.POWER_AVG)
            if (can(HeartRateRecord::class)) {
                add(HeartRateRecord.BPM_AVG)
                add(HeartRateRecord.BPM_MAX)
            }
        }

        // Aggregate the session's own origin first.
        val own = if (metrics.isNotEmpty())
            // Aggregate limited to the session's own app. It is null when no metric may be read,
            // and then every value below comes out null.
            client.aggregate(AggregateRequest(metrics, range, setOf(DataOrigin(pkg)))) else null
        // Fall back to all origins over the same window.
        val any = if (metrics.isNotEmpty()) client.aggregate(AggregateRequest(metrics, range)) else null

        // Own-origin meters if present, else all-origin meters, else null.
        fun total(m: AggregateMetric<Length>) =
            own?.get(m)?.inMeters ?: any?.get(m)?.inMeters
        // Distance totals are in meters.
        val dist = total(DistanceRecord.DISTANCE_TOTAL)

        // Step count stays a Long, or null when neither aggregate has it.
        val steps = own?.get(StepsRecord.COUNT_TOTAL) ?: any?.get(StepsRecord.COUNT_TOTAL)

        // Order: own active calories, then own total energy, then all-origin active calories.
        // Total energy from other origins is never consulted.
        val cal = own?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories
            ?: own?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories
            ?: any?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories

        // Elevation gain uses the same own-then-any fallback as distance, in meters.
        val elev = own?.get(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)?.inMeters
            ?: any?.get(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)?.inMeters

        // Average power in watts over the session.
        val power = own?.get(PowerRecord.POWER_AVG)?.inWatts
            ?: any?.get(PowerRecord.POWER_AVG)?.inWatts

        // Average and maximum heart rate are taken together from the same origin order, but each
        // falls back on its own.
        val avgHr = own?.get(HeartRateRecord.BPM_AVG) ?: any?.get(HeartRateRecord.BPM_AVG)
        val maxHr = own?.get(HeartRateRecord.BPM_MAX) ?: any?.get(HeartRateRecord.BPM_MAX)

        // The heart rate series over the whole session.
        val hr = if (can(HeartRateRecord::class)) hrSeries(s, pkg, range) else JSONArray()

        // Whole seconds; a fraction of a second is truncated.
        val durSec = Duration.between(s.startTime, s.endTime).seconds
        // Only running and treadmill running get a track; every other type omits the key.
        val runLike = s.exerciseType == ExerciseSessionRecord.EXERCISE_TYPE_RUNNING ||
            s.exerciseType == ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL

        // JSONObject.NULL keeps a key present with an explicit null, whereas a Kotlin null would
        // leave the key out.
        return JSONObject().apply {
            put("uid", s.metadata.id)
            put("app", pkg)
            put("type", typeKey(s.exerciseType))
            put("title", s.title ?: JSONObject.NULL)
            // Wall-clock in the zone it was recorded in (see localOf).
            put("start", localOf(s.startTime, s.startZoneOffset).format(LOCAL))
            // dur_s is wall-time from start to end, pauses included.
            put("dur_s", durSec)
            // dist_m, steps, calories, elev_gain, power and the heart rate fields are null only
            // when neither aggregate produced a value.
            put("dist_m", dist ?: JSONObject.NULL)
            put("steps", steps ?: JSONObject.NULL)
            put("calories", cal ?: JSONObject.NULL)
            put("elev_gain", elev ?: JSONObject.NULL)
            put("power", power ?: JSONObject.NULL)
            put("avg_hr", avgHr ?: JSONObject.NULL)
            put("max_hr", maxHr ?: JSONObject.NULL)
            // hr is an empty array when heart rate may not be read or no samples fall inside the
            // session.
            put("hr", hr)
            // Pace track and laps for runs.
            if (runLike) put("track", track(s, pkg, range, can))
        }
    }

    /**
     * Cumulative distance over time, speed in 5-second buckets and the laps, all in
     * seconds from the session start.
     */
    private suspend fun track(
        s: ExerciseSessionRecord,
        pkg: String,
        range: TimeRangeFilter,
        can: (KClass<out Record>) -> Boolean,
    ): JSONObject {
        // DistanceRecord is a *segment* with its own start and end, and a watch reports
        // several for one run. Accumulate them in time order so the total only rises:
        // a segment ending before the last one is skipped.
        val dist = JSONArray().put(JSONArray().put(0).put(0))
        // Without the distance permission, dist keeps only its [0, 0] starting point.
        if (can(DistanceRecord::class)) {
            // Own-origin segments are used only if there are any; otherwise segments from all apps
            // are used, and they are never mixed.
            var recs = readAll(DistanceRecord::class, range, pkg)
            if (recs.isEmpty()) recs = readAll(DistanceRecord::class, range)
            // cum is the running meter total and lastT the end offset in seconds of the last
            // accepted segment.
            var cum = 0.0
            var lastT = 0L
            val pts = mutableListOf<Pair<Long, Double>>()
            for (r in recs.sortedBy { it.startTime }) {
                // A segment that began before the session is clamped to start at offset 0.
                val a = maxOf(Duration.between(s.startTime, r.startTime).seconds, 0L)
                val b = Duration.between(s.startTime, r.endTime).seconds
                // Segments ending at or before the start, or before the last accepted end, are
                // dropped. Example: [0,60] of 150 m and [60,120] of 160 m give (60,150) and
                // (120,310). A later [200,260] of 100 m first adds a flat (200,310), then
                // (260,410).
                if (b <= 0 || b < lastT) continue
                // The flat point keeps a gap between segments from being drawn as distance gained.
                if (a > lastT) pts += a to cum
                cum += r.distance.inMeters
                pts += b to cum
                lastT = b
            }
            // Thin out to about 6000 points, always keeping the last one.
            val step = pts.size / 6000 + 1
            // These points follow the fixed [0, 0] head of dist.
            pts.forEachIndexed { i, p ->
                if (i % step == 0 || i == pts.lastIndex) {
                    // Distance is rounded to 0.1 m; time stays in whole seconds from the session
                    // start.
                    dist.put(JSONArray().put(p.first).put(Math.round(p.second * 10) / 10.0))
                }
            }
        }

        // Speed samples within the session, averaged into 5-second buckets.
        val speed = JSONArray()
        // Without the speed permission, speed is an empty array.
        if (can(SpeedRecord::class)) {
            var recs = readAll(SpeedRecord::class, range, pkg)
            if (recs.isEmpty()) recs = readAll(SpeedRecord::class, range)
            // A sorted map so buckets come out in ascending time order.
            val buckets = sortedMapOf<Long, MutableList<Double>>()
            for (r in recs) for (p in r.samples) {
                // Samples exactly at the start or end are kept; ones outside the session are
                // dropped.
                if (p.time.isBefore(s.startTime) || p.time.isAfter(s.endTime)) continue
                // Integer division floors to a 5-second boundary: a sample 13.7 s in has 13 whole
                // seconds and lands in bucket 10.
                val t = (Duration.between(s.startTime, p.time).seconds / 5) * 5
                buckets.getOrPut(t) { mutableListOf() }.add(p.speed.inMetersPerSecond)
            }
            for ((t, v) in buckets) {
                // The mean speed in m/s, rounded to 0.01.
                speed.put(JSONArray().put(t).put(Math.round(v.average() * 100) / 100.0))
            }
        }

        // Laps are [startSec, endSec, meters], with meters null when the lap has no length.
        val laps = JSONArray()
        for (l in s.laps) {
            val a = Duration.between(s.startTime, l.startTime).seconds
            val b = Duration.between(s.startTime, l.endTime).seconds
            // Laps that start before the session, or whose end is not after their start, are
            // dropped.
            if (b > a && a >= 0) laps.put(JSONArray().put(a).put(b).put(l.length?.inMeters ?: JSONObject.NULL))
        }
        // The run's track object: dist points, speed buckets and laps.
        return JSONObject().put("dist", dist).put("speed", speed).put("laps", laps)
    }

    /** Heart rate averaged into 5-second buckets from the session start. */
    private suspend fun hrSeries(
        s: ExerciseSessionRecord, pkg: String, range: TimeRangeFilter,
    ): JSONArray {
        // Prefer the session's own origin; fall back across origins rather than nothing.
        var recs = readAll(HeartRateRecord::class, range, pkg)
        // Same own-then-all origin choice as track, so samples from different apps are never
        // mixed.
        if (recs.isEmpty()) recs = readAll(HeartRateRecord::class, range)
        // Sorted by bucket start so the output is in time order.
        val buckets = sortedMapOf<Long, MutableList<Long>>()
        for (r in recs) for (p in r.samples) {
            // Only samples inside the session, with both ends inclusive, are counted.
            if (p.time.isBefore(s.startTime) || p.time.isAfter(s.endTime)) continue
            // Same 5-second flooring as the speed buckets in track.
            val t = (Duration.between(s.startTime, p.time).seconds / 5) * 5
            buckets.getOrPut(t) { mutableListOf() }.add(p.beatsPerMinute)
        }
        val out = JSONArray()
        // Each bucket's mean bpm, rounded to the nearest whole beat.
        for ((t, v) in buckets) out.put(JSONArray().put(t).put(Math.round(v.average())))
        return out
    }

    /** One row per day that has steps or a resting heart rate. */
    private suspend fun dailyTotals(
        from: Instant,
        to: Instant,
        zone: ZoneId,
        can: (KClass<out Record>) -> Boolean,
    ): JSONArray {
        // Only readable metrics are requested; the other's value is then null in every bucket.
        val metrics = buildSet {
            if (can(StepsRecord::class)) add(StepsRecord.COUNT_TOTAL)
            if (can(RestingHeartRateRecord::class)) add(RestingHeartRateRecord.BPM_AVG)
        }
        // Local date-times make Health Connect cut buckets at local midnight. The start moves back
        // to midnight of from's day, so a from of 14:30 still yields that whole day.
        val range = TimeRangeFilter.between(
            from.atZone(zone).toLocalDate().atStartOfDay(),
            LocalDateTime.ofInstant(to, zone),
        )
        // One bucket per calendar day from that midnight up to now.
        val buckets = client.aggregateGroupByPeriod(
            AggregateGroupByPeriodRequest(metrics, range, Period.ofDays(1))
        )
        val out = JSONArray()
        for (b in buckets) {
            val steps = b.result[StepsRecord.COUNT_TOTAL]
            val rhr = b.result[RestingHeartRateRecord.BPM_AVG]
            // Days with neither value produce no row.
            if (steps == null && rhr == null) continue
            out.put(JSONObject().apply {
                // The bucket's local start date, as ISO yyyy-MM-dd.
                put("date", b.startTime.toLocalDate().toString())
                put("steps", steps ?: JSONObject.NULL)
                put("rhr", rhr ?: JSONObject.NULL)
            })
        }
        return out
    }

    /** Sleep grouped to the wake-up day that follows it. */
    private suspend fun nights(range: TimeRangeFilter): JSONArray {
        // Keyed by wake-up date, so at most one night is kept per date.
        val byDate = HashMap<String, JSONObject>()
        for (s in readAll(SleepSessionRecord::class, range)) {
            // Wall-clock in the zone the night was slept in.
            val bed = localOf(s.startTime, s.startZoneOffset)
            val wake = localOf(s.endTime, s.endZoneOffset)
            // Per-stage totals in seconds. Each awake, awake-in-bed or out-of-bed stage also
            // counts as one wake.
            var deep = 0L; var light = 0L; var rem = 0L; var awake = 0L; var wakes = 0
            // Stage types not listed in the when add to no total.
            for (st in s.stages) {
                val d = Duration.between(st.startTime, st.endTime).seconds
                when (st.stage) {
                    SleepSessionRecord.STAGE_TYPE_DEEP -> deep += d
                    SleepSessionRecord.STAGE_TYPE_LIGHT,
                    SleepSessionRecord.STAGE_TYPE_SLEEPING -> light += d
                    SleepSessionRecord.STAGE_TYPE_REM -> rem += d
                    SleepSessionRecord.STAGE_TYPE_AWAKE,
                    SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED,
                    SleepSessionRecord.STAGE_TYPE_OUT_OF_BED -> { awake += d; wakes++ }
                }
            }
            // Staged sleep is used when there is any. Otherwise the whole span less awake time is
            // used, and with no stages at all that is the full span: 23:00 to 07:00 gives 28,800
            // s.
            val asleep = if (deep + light + rem > 0) deep + light + rem
            else Duration.between(s.startTime, s.endTime).seconds - awake
            // Skip sessions with less than two hours asleep.
            if (asleep < 7200) continue
            // The date comes from the local wake time, so a night from 23:00 to 07:00 belongs to
            // the morning it ends.
            val date = wake.toLocalDate().toString()
            // One session per day: keep the longer one.
            val prev = byDate[date]
            // On a tie the session stored first is kept.
            if (prev != null && prev.getLong("dur_s") >= asleep) continue
            byDate[date] = JSONObject().apply {
                put("date", date)
                put("bedtime", bed.format(HHMM))
                put("wake", wake.format(HHMM))
                put("dur_s", asleep)
                put("deep_s", deep); put("light_s", light); put("rem_s", rem)
                put("awake_s", awake); put("awake_count", wakes)
            }
        }
        // ISO date strings sort in calendar order.
        return JSONArray(byDate.values.sortedBy { it.getString("date") })
    }

    /** Overnight HRV readings grouped to the wake-up day. */
    private suspend fun hrv(range: TimeRangeFilter): JSONArray {
        // Keep only readings from 22:00 to 10:00; those from 22:00 on count toward the
        // next day.
        val byDate = sortedMapOf<String, MutableList<Double>>()
        // Reads HRV records from all origins over the sync window.
        for (r in readAll(HeartRateVariabilityRmssdRecord::class, range)) {
            // Hours are taken in the offset each reading was recorded with.
            val t = localOf(r.time, r.zoneOffset)
            val h = t.hour
            // Readings from 10:00 to 21:59 are discarded.
            if (h in 10..21) continue
            // A reading at 23:15 counts toward the next date; one at 03:40 counts toward its own
            // date.
            val date = if (t.hour >= 22) t.toLocalDate().plusDays(1) else t.toLocalDate()
            // Readings are grouped by date string; the sorted map returns dates in ascending
            // order.
            byDate.getOrPut(date.toString()) { mutableListOf() }.add(r.heartRateVariabilityMillis)
        }
        return JSONArray().apply {
            // rmssd is the plain mean of that date's readings in milliseconds, not rounded.
            for ((d, v) in byDate) put(JSONObject().put("date", d).put("rmssd", v.average()))
        }
    }

    /**
     * Maps Health Connect exercise types to the upload's type keys. Several types share one key,
     * and any unlisted type becomes "other".
     */
    private fun typeKey(t: Int) = when (t) {
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING -> "running"
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "treadmill_running"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING -> "cycling"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "indoor_cycling"
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "walking"
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "hiking"
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER, ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> "swimming"
        ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS, ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING,
        ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING -> "strength_training"
        ExerciseSessionRecord.EXERCISE_TYPE_PILATES, ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> "yoga"
        ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING -> "hiit"
        ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL -> "elliptical"
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE -> "indoor_rowing"
        else -> "other"
    }

    /**
     * A response without a "counts" object is treated as all-zero counts.
     */
    private fun upload(body: JSONObject): JSONObject = try {
        Api.post("/api/import/health-connect", body).optJSONObject("counts") ?: JSONObject()
    } catch (e: Api.ApiException) {
        // HTTP 401 gives code "unauthenticated" and any other ApiException gives "upload_failed".
        // The server's message is kept when there is one.
        throw SyncException(e.message ?: "Upload failed.", if (e.status == 401) "unauthenticated" else "upload_failed")
    }

    /**
     * code is one of "no_permission", "unauthenticated" or "upload_failed", as thrown in this
     * class.
     */
    class SyncException(message: String, val code: String) : Exception(message)

    /**
     * As in historySupported, a failing query counts as unavailable.
     */
    private fun featureAvailable(feature: Int): Boolean =
        runCatching {
            client.features.getFeatureStatus(feature) == FEATURE_STATUS_AVAILABLE
        }.getOrDefault(false)

    // ---- background sync ----

    /** Whether the grant is actually in place, not merely asked for. */
    suspend fun canSyncInBackground(): Boolean =
        sdkStatus() == HealthConnectClient.SDK_AVAILABLE &&
            featureAvailable(FEATURE_BACKGROUND_READ) &&
            granted().let { REQUIRED in it && BACKGROUND in it }

    /**
     * Whether exercise sessions were added or updated since the saved changes token.
     * The first call only stores a token and returns true; a token that fails or has
     * expired is dropped and also returns true.
     */
    suspend fun hasNewSessions(): Boolean = withContext(Dispatchers.IO) {
        // Token is limited to ExerciseSessionRecord changes.
        val saved = prefs.getString(KEY_CHANGES, null)
        if (saved == null) {
            // With no token, a fresh one is stored and the call returns true without reading any
            // changes.
            prefs.edit().putString(KEY_CHANGES, client.getChangesToken(
                ChangesTokenRequest(setOf(ExerciseSessionRecord::class)))).apply()
            return@withContext true
        }
        try {
            // Changes are paged; each response carries the token for the next page.
            var r = client.getChanges(saved)
            var found = false
            while (true) {
                // An expired token is removed, so the next call stores a fresh one.
                if (r.changesTokenExpired) {
                    prefs.edit().remove(KEY_CHANGES).apply()
                    return@withContext true
                }
                // Only inserted or updated sessions count; deletions are ignored.
                if (r.changes.any { it is UpsertionChange && it.record is ExerciseSessionRecord }) found = true
                val next = r.nextChangesToken
                // A partly read token is never stored, so an interrupted loop rereads from the old
                // token.
                if (!r.hasMore) {
                    // Save the token only once every page has been read.
                    prefs.edit().putString(KEY_CHANGES, next).apply()
                    return@withContext found
                }
                // Continues with the next page.
                r = client.getChanges(next)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the broad catch below.
            throw e
        } catch (e: Exception) {
            // Any other failure drops the token, so the next call starts over by storing a fresh one;
            // this call reports true.
            prefs.edit().remove(KEY_CHANGES).apply()
        }
        // Also reached after the token is dropped on an error, so failures report true.
        true
    }

    // ---- routes ----

    /** The GPS path of a session, if there is one and it may be read. */
    sealed class RouteResult {
        /**
         * Latitude and longitude pairs in the order the route lists them.
         */
        data class Points(val points: List<Pair<Double, Double>>) : RouteResult()
        /**
         * The session has a route, but reading it requires the user's consent first.
         */
        data object ConsentRequired : RouteResult()
        /**
         * No readable session, or a route result that is neither data nor a consent request.
         */
        data object None : RouteResult()
    }

    /**
     * Reads one session by its Health Connect record id, the value sent as "uid".
     */
    suspend fun route(uid: String): RouteResult = withContext(Dispatchers.IO) {
        val session = try {
            // Any failure reading the record, such as a missing id, yields None.
            client.readRecord(ExerciseSessionRecord::class, uid).record
        } catch (e: Exception) {
            return@withContext RouteResult.None
        }
        // Route result types other than Data and ConsentRequired map to None.
        when (val r = session.exerciseRouteResult) {
            is ExerciseRouteResult.Data ->
                RouteResult.Points(r.exerciseRoute.route.map { it.latitude to it.longitude })
            is ExerciseRouteResult.ConsentRequired -> RouteResult.ConsentRequired
            else -> RouteResult.None
        }
    }

    companion object {
        /**
         * Package name passed to getSdkStatus.
         */
        const val PROVIDER = "com.google.android.apps.healthdata"
        private const val PREFS = "fenviro.hc"
        private const val KEY_LAST = "lastSyncMs"
        private const val KEY_TRACK_V = "trackVersion"
        private const val KEY_CHANGES = "changesToken"
        /**
         * Raising this makes each install whose stored version is lower do one full look-back on
         * its next sync.
         */
        private const val TRACK_VERSION = 2

        // Health Connect feature ids and the "available" feature status.
        private const val FEATURE_BACKGROUND_READ = HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND
        /**
         * Feature checked before the history permission is requested.
         */
        private const val FEATURE_HISTORY = HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY
        /**
         * Status value that historySupported and featureAvailable compare against.
         */
        private const val FEATURE_STATUS_AVAILABLE = HealthConnectFeatures.FEATURE_STATUS_AVAILABLE

        // Read permission string for a record type.
        private fun read(c: KClass<out Record>) = HealthPermission.getReadPermission(c)
        /**
         * When granted, the first full read looks back FIRST_SYNC_DAYS instead of 30.
         */
        private const val HISTORY = HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY
        /**
         * Needed with REQUIRED for canSyncInBackground to return true.
         */
        private const val BACKGROUND = HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND
        /**
         * Written as a literal string rather than built with read(); permissionsToRequest always
         * includes it.
         */
        private const val EXERCISE_ROUTES = "android.permission.health.READ_EXERCISE_ROUTES"

        // Re-read this much before the last sync.
        private const val OVERLAP_DAYS = 3L
        // Workouts per upload request.
        private const val SESSIONS_PER_BATCH = 25
        // First-sync look-back when history access is granted.
        private const val FIRST_SYNC_DAYS = 365L

        /**
         * Session start format sent as "start", local wall-clock to the minute.
         */
        private val LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        /**
         * Bedtime and wake times are sent as 24-hour hours and minutes.
         */
        private val HHMM = DateTimeFormatter.ofPattern("HH:mm")

        /**
         * Read permissions that permissionsToRequest always asks for. Each one also gates its data
         * through the can predicate in sync.
         */
        val PERMISSIONS: Set<String> = setOf(
            read(ExerciseSessionRecord::class),
            read(HeartRateRecord::class),
            read(DistanceRecord::class),
            read(StepsRecord::class),
            read(SleepSessionRecord::class),
            read(RestingHeartRateRecord::class),
            read(HeartRateVariabilityRmssdRecord::class),
            read(ActiveCaloriesBurnedRecord::class),
            read(TotalCaloriesBurnedRecord::class),
            read(ElevationGainedRecord::class),
            read(PowerRecord::class),
            read(SpeedRecord::class),
        )

        /**
         * The one permission sync and canSyncInBackground cannot do without.
         */
        val REQUIRED: String = read(ExerciseSessionRecord::class)
    }
}
