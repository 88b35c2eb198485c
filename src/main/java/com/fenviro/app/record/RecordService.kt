package com.fenviro.app.record

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.fenviro.app.R
import com.fenviro.app.record.RecordState.Status
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The recording: a location-type foreground service that takes GPS fixes and keeps [RecordState],
 * [LiveRoute] and the [RecordStore] meta and points up to date, guided by a [WorkoutGuide] when a
 * workout was chosen. [RecordActivity] drives it with the ACTION_* intents.
 */
class RecordService : Service(), LocationListener {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var store: RecordStore
    private var meta: RecordStore.Meta? = null
    private var workout: Workout? = null
    private var guide: WorkoutGuide? = null
    private var listening = false
    /** Uploads still running; the service stops when the last ends and nothing records. */
    private var uploads = 0

    /** Elapsed-realtime origin of the active time, which is the time since, less [pausedS]. */
    private var baseRt = 0L
    private var pausedS = 0.0
    private var pausedAt = 0L
    private var last: Location? = null
    private var lastT = 0.0
    /** Active time at the last whole kilometre. */
    private var splitT = 0.0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        store = RecordStore(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start(intent.getStringExtra(EXTRA_WORKOUT))
            ACTION_PAUSE -> pause()
            ACTION_RESUME -> resume()
            ACTION_LAP -> lap()
            ACTION_NEXT -> guide?.let { it.next(recordedS(), RecordState.state.value.distM); publish() }
            ACTION_VOICE -> toggleVoice()
            ACTION_FINISH -> finish()
        }
        return START_NOT_STICKY
    }

    private fun now() = SystemClock.elapsedRealtime()
    private fun activeS(): Double = (now() - baseRt) / 1000.0 - pausedS
    /** The recording's time: frozen at the pause while paused, and at the resumed time while waiting for GPS. */
    private fun recordedS(): Double = RecordState.state.value.let { if (it.status == Status.PAUSED || it.status == Status.WAITING_GPS) it.elapsedS else activeS() }

    @SuppressLint("MissingPermission")
    private fun start(workoutJson: String?) {
        val s = RecordState.state.value.status
        if (s == Status.WAITING_GPS || s == Status.RECORDING || s == Status.PAUSED) return
        foreground()
        val m = store.unfinished()
        LiveRoute.clear()
        if (m != null) {
            // Picked up again after the app was killed.
            meta = m
            workout = m.workout?.let { Workout.from(JSONObject(it)) }
            val saved = m.guide?.let { JSONObject(it) }
            guide = workout?.let { w -> WorkoutGuide(this, w, saved?.optBoolean("voice", true) ?: true).also { g -> saved?.let { g.restore(it) } } }
            val pts = store.points(m.uid)
            pts.forEach { LiveRoute.add(it[1], it[2]) }
            // The splits and the time of the last whole kilometre are rebuilt from the points.
            var splits = emptyList<Double>(); splitT = 0.0
            for (p in pts) if (p[4] >= (splits.size + 1) * 1000.0) { splits = splits + (p[0] - splitT); splitT = p[0] }
            val json = m.laps?.let { JSONArray(it) } ?: JSONArray()
            val laps = (0 until json.length()).map { json.getJSONObject(it).let { l -> RecordState.Lap(l.getDouble("dist_m"), l.getDouble("moving_s")) } }
            RecordState.set(RecordState.Snapshot(
                status = Status.WAITING_GPS, uid = m.uid, type = m.type, elapsedS = m.durS,
                movingS = m.movingS, distM = m.distM, elevGain = m.elevGain, startedAtMs = m.startEpochMs,
                laps = laps, lapDistM = m.distM - laps.sumOf { it.distM }, lapMovingS = m.movingS - laps.sumOf { it.movingS },
                splits = splits, lastSplit = splits.lastOrNull()?.let { splits.size to it },
                routeSize = LiveRoute.size(), voice = guide?.voice ?: true, guide = guide?.view(m.durS, m.distM),
            ))
        } else {
            meta = null
            workout = workoutJson?.let { Workout.from(JSONObject(it)) }
            RecordState.set(RecordState.Snapshot(status = Status.WAITING_GPS))
        }
        last = null
        val lm = getSystemService(LocationManager::class.java)
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
        listening = true
    }

    private fun foreground() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.channel_record), NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 0, Intent(this, RecordActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.rec_notification)).setOngoing(true).setContentIntent(open).build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, n,
            if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
    }

    override fun onLocationChanged(loc: Location) {
        RecordState.update { it.copy(gpsAccuracyM = if (loc.hasAccuracy()) loc.accuracy else null) }
        val snap = RecordState.state.value
        // Only fixes accurate enough for a good GPS status are recorded.
        if (!snap.gpsGood) return
        when (snap.status) {
            Status.WAITING_GPS -> begin()
            Status.RECORDING -> Unit
            else -> return
        }
        record(loc)
    }

    /** The first accurate fix: a new recording starts, or a resumed one goes on. */
    private fun begin() {
        val m = meta
        if (m == null) {
            baseRt = now(); pausedS = 0.0; splitT = 0.0
            val startMs = System.currentTimeMillis()
            val created = RecordStore.Meta(
                uid = UUID.randomUUID().toString(), type = "running", startEpochMs = startMs,
                startLocal = LocalDateTime.now().format(LOCAL), workout = workout?.toJson()?.toString(),
            )
            meta = created
            store.saveMeta(created)
            guide = workout?.let { WorkoutGuide(this, it, RecordState.state.value.voice) }
            guide?.begin(0.0, 0.0)
            RecordState.update { it.copy(uid = created.uid, startedAtMs = startMs) }
        } else {
            // The time the recording was gone counts as paused.
            baseRt = now() - (m.durS * 1000).toLong(); pausedS = 0.0
        }
        RecordState.update { it.copy(status = Status.RECORDING) }
    }

    private fun record(loc: Location) {
        val m = meta ?: return
        val t = activeS()
        val prev = last
        var s = RecordState.state.value
        if (prev != null) {
            val d = prev.distanceTo(loc).toDouble()
            val dt = t - lastT
            val moving = dt > 0 && d / dt >= MOVING_MPS
            val gain = if (loc.hasAltitude() && prev.hasAltitude()) maxOf(0.0, loc.altitude - prev.altitude) else 0.0
            val speed = if (loc.hasSpeed() && loc.speed > 0) loc.speed.toDouble() else if (dt > 0) d / dt else 0.0
            s = s.copy(
                distM = s.distM + d, movingS = s.movingS + if (moving) dt else 0.0,
                lapDistM = s.lapDistM + d, lapMovingS = s.lapMovingS + if (moving) dt else 0.0,
                elevGain = s.elevGain + gain,
                currentPaceS = if (speed >= MOVING_MPS) 1000.0 / speed else null,
            )
            val km = s.splits.size + 1
            if (s.distM >= km * 1000.0) {
                val split = t - splitT
                splitT = t
                s = s.copy(splits = s.splits + split, lastSplit = km to split)
            }
        }
        last = loc; lastT = t
        LiveRoute.add(loc.latitude, loc.longitude)
        store.appendPoint(m.uid, t, loc.latitude, loc.longitude, if (loc.hasAltitude()) loc.altitude else null, s.distM)
        guide?.update(t, s.distM, s.currentPaceS, true)
        RecordState.set(s.copy(lat = loc.latitude, lon = loc.longitude, routeSize = LiveRoute.size()))
        publish()
    }

    /** Writes the snapshot's totals and the guide into the meta and the snapshot. */
    private fun publish() {
        val s = RecordState.state.value
        val m = meta ?: return
        val t = recordedS()
        m.durS = t; m.movingS = s.movingS; m.distM = s.distM; m.elevGain = s.elevGain
        m.guide = guide?.state()?.toString()
        store.saveMeta(m)
        RecordState.update { it.copy(elapsedS = t, guide = guide?.view(t, s.distM)) }
    }

    private fun pause() {
        if (RecordState.state.value.status != Status.RECORDING) return
        pausedAt = now()
        guide?.update(activeS(), RecordState.state.value.distM, null, false)
        publish()
        RecordState.update { it.copy(status = Status.PAUSED, currentPaceS = null) }
    }

    private fun resume() {
        if (RecordState.state.value.status != Status.PAUSED) return
        pausedS += (now() - pausedAt) / 1000.0
        // The first fix after the pause starts a new segment: the gap adds no distance.
        last = null
        RecordState.update { it.copy(status = Status.RECORDING) }
    }

    private fun lap() {
        val s = RecordState.state.value
        val m = meta ?: return
        val laps = s.laps + RecordState.Lap(s.lapDistM, s.lapMovingS)
        m.laps = JSONArray().also { a -> laps.forEach { a.put(JSONObject().put("dist_m", it.distM).put("moving_s", it.movingS)) } }.toString()
        RecordState.update { it.copy(laps = laps, lapDistM = 0.0, lapMovingS = 0.0) }
        publish()
    }

    private fun toggleVoice() {
        val on = !RecordState.state.value.voice
        guide?.voice = on
        RecordState.update { it.copy(voice = on) }
    }

    private fun finish() {
        val m = meta
        if (m == null) { stop(); RecordState.set(RecordState.Snapshot(status = Status.FINISHED)); if (uploads == 0) stopSelf(); return }
        val s = RecordState.state.value
        guide?.close(recordedS(), s.distM)
        publish()
        m.status = "finished"
        m.endEpochMs = System.currentTimeMillis()
        store.saveMeta(m)
        stop()
        RecordState.update { it.copy(status = Status.FINISHED) }
        uploads++
        scope.launch {
            when (val r = Uploader.upload(this@RecordService, m.uid)) {
                is Uploader.Result.Saved -> Unit
                is Uploader.Result.TooShort -> {
                    store.delete(m.uid)
                    Toast.makeText(this@RecordService, R.string.rec_too_short, Toast.LENGTH_LONG).show()
                }
                is Uploader.Result.Failed ->
                    Toast.makeText(this@RecordService, R.string.rec_upload_later, Toast.LENGTH_LONG).show()
            }
            uploads--
            // A recording started meanwhile is left alone.
            if (RecordState.state.value.uid == m.uid) RecordState.set(RecordState.Snapshot(status = Status.FINISHED))
            if (uploads == 0 && !listening) stopSelf()
        }
    }

    /** Stops the fixes, the guide and the foreground state. */
    private fun stop() {
        if (listening) getSystemService(LocationManager::class.java).removeUpdates(this)
        listening = false
        guide?.shutdown()
        guide = null
        meta = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    override fun onDestroy() {
        if (listening) getSystemService(LocationManager::class.java).removeUpdates(this)
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.fenviro.app.record.START"
        const val ACTION_PAUSE = "com.fenviro.app.record.PAUSE"
        const val ACTION_RESUME = "com.fenviro.app.record.RESUME"
        const val ACTION_LAP = "com.fenviro.app.record.LAP"
        const val ACTION_NEXT = "com.fenviro.app.record.NEXT"
        const val ACTION_VOICE = "com.fenviro.app.record.VOICE"
        const val ACTION_FINISH = "com.fenviro.app.record.FINISH"
        const val EXTRA_WORKOUT = "workout"
        private const val CHANNEL = "record"
        private const val NOTIFICATION_ID = 7
        /** Slower than this counts as standing. */
        private const val MOVING_MPS = 0.5
        private val LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

        fun send(c: Context, action: String, workout: String? = null) {
            val i = Intent(c, RecordService::class.java).setAction(action)
            workout?.let { i.putExtra(EXTRA_WORKOUT, it) }
            if (action == ACTION_START) ContextCompat.startForegroundService(c, i) else c.startService(i)
        }
    }
}
