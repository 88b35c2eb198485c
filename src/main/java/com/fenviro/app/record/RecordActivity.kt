package com.fenviro.app.record

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fenviro.app.R
import com.fenviro.app.record.RecordState.Status
import kotlinx.coroutines.launch

/**
 * The recorder's screen: choose a workout or a free run, start, and follow [RecordState] while
 * [RecordService] records. Extras: "theme" (dark or light), "workouts" (JSON for [Workout.list])
 * and "pick" (the id of the workout to preselect).
 */
class RecordActivity : AppCompatActivity() {

    private lateinit var workouts: List<Workout>
    private lateinit var choose: Spinner

    private val locationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) startRecording() }

    override fun onCreate(savedInstanceState: Bundle?) {
        when (intent.getStringExtra("theme")) {
            "dark" -> delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
            "light" -> delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record)

        // A screen left over from an earlier run starts afresh.
        if (RecordState.state.value.status == Status.FINISHED) RecordState.set(RecordState.Snapshot())

        workouts = Workout.list(intent.getStringExtra("workouts")
            ?: getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_WORKOUTS, null))
        choose = findViewById(R.id.rec_choose)
        choose.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            listOf(getString(R.string.free_run)) + workouts.map { it.title })
        val pick = workouts.indexOfFirst { it.id == intent.getStringExtra("pick") }
        if (pick >= 0) choose.setSelection(pick + 1)

        findViewById<Button>(R.id.rec_start).setOnClickListener { startRecording() }
        findViewById<Button>(R.id.rec_pause).setOnClickListener {
            send(if (RecordState.state.value.status == Status.PAUSED) RecordService.ACTION_RESUME else RecordService.ACTION_PAUSE)
        }
        findViewById<Button>(R.id.rec_lap).setOnClickListener { send(RecordService.ACTION_LAP) }
        findViewById<Button>(R.id.rec_next).setOnClickListener { send(RecordService.ACTION_NEXT) }
        findViewById<Button>(R.id.rec_finish).setOnClickListener { send(RecordService.ACTION_FINISH) }
        findViewById<Button>(R.id.rec_voice).setOnClickListener { send(RecordService.ACTION_VOICE) }

        // A recording left unfinished when the app was killed is picked up again.
        if (RecordState.state.value.status == Status.IDLE && RecordStore(this).unfinished() != null) startRecording()

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                var seenActive = false
                RecordState.state.collect { s ->
                    render(s)
                    if (s.status != Status.IDLE && s.status != Status.FINISHED) seenActive = true
                    if (s.status == Status.FINISHED && seenActive && s.uid == null) finish()
                }
            }
        }
    }

    private fun send(action: String) = RecordService.send(this, action)

    /** Asks for the location permission first; then the service waits for GPS and records. */
    private fun startRecording() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            return
        }
        val i = choose.selectedItemPosition
        RecordService.send(this, RecordService.ACTION_START, workouts.getOrNull(i - 1)?.toJson()?.toString())
    }

    private fun text(id: Int, value: CharSequence?) {
        val v = findViewById<TextView>(id)
        v.text = value
        v.visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun render(s: RecordState.Snapshot) {
        val active = s.status == Status.RECORDING || s.status == Status.PAUSED
        text(R.id.rec_status, getString(when (s.status) {
            Status.IDLE -> R.string.rec_idle
            Status.WAITING_GPS -> R.string.rec_waiting
            Status.RECORDING -> R.string.rec_recording
            Status.PAUSED -> R.string.rec_paused
            Status.FINISHED -> R.string.rec_saving
        }))
        text(R.id.rec_gps, if (s.status == Status.IDLE) null else getString(if (s.gpsGood) R.string.gps_good else R.string.gps_poor))
        text(R.id.rec_time, fmtDuration(s.elapsedS))
        text(R.id.rec_dist, getString(R.string.rec_km, s.distM / 1000.0))
        text(R.id.rec_pace, getString(R.string.rec_pace, fmtPace(s.currentPaceS)))
        text(R.id.rec_avg_pace, getString(R.string.rec_avg_pace, fmtPace(s.avgPaceS)))
        text(R.id.rec_split, s.lastSplit?.let { getString(R.string.rec_split, it.first, fmtDuration(it.second)) })

        val g = s.guide
        findViewById<View>(R.id.guide).visibility = if (g == null) View.GONE else View.VISIBLE
        if (g != null) {
            text(R.id.guide_title, g.title)
            text(R.id.guide_step, if (g.done) g.label else getString(R.string.guide_step, g.index, g.count, g.label, g.kind))
            text(R.id.guide_remaining, if (g.open) getString(R.string.guide_open, g.remaining) else g.remaining)
            text(R.id.guide_target, g.target)
            text(R.id.guide_status, g.status)
            text(R.id.guide_next, g.next?.let { getString(R.string.guide_next, it) })
            text(R.id.guide_note, g.note)
        }

        choose.visibility = if (s.status == Status.IDLE) View.VISIBLE else View.GONE
        findViewById<View>(R.id.rec_start).visibility = choose.visibility
        findViewById<Button>(R.id.rec_pause).apply {
            visibility = if (active) View.VISIBLE else View.GONE
            setText(if (s.status == Status.PAUSED) R.string.rec_resume else R.string.rec_pause)
        }
        findViewById<View>(R.id.rec_lap).visibility = if (active) View.VISIBLE else View.GONE
        findViewById<View>(R.id.rec_finish).visibility =
            if (active || s.status == Status.WAITING_GPS) View.VISIBLE else View.GONE
        findViewById<View>(R.id.rec_next).visibility = if (active && g != null && !g.done) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.rec_voice).apply {
            visibility = if (g != null) View.VISIBLE else View.GONE
            setText(if (s.voice) R.string.voice_on else R.string.voice_off)
        }
    }

    companion object {
        private const val PREFS = "fenviro.record"
        private const val KEY_WORKOUTS = "workouts"

        /** Keeps the page's workouts for when the recorder is opened without them. */
        fun saveWorkouts(context: Context, json: String) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_WORKOUTS, json).apply()
        }
    }
}
