/*
 * Keeps one app-wide recording snapshot in a state flow for observers, replaced whole by set or
 * derived from the current value by update. It also formats pace and duration as text.
 */
package com.fenviro.app.record

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The recording state the UI follows.
 */
object RecordState {

    private val _state = MutableStateFlow(Snapshot())
    val state: StateFlow<Snapshot> = _state

    fun set(s: Snapshot) { _state.value = s }
    /**
     * Applies f to the current snapshot and publishes the result; StateFlow emits nothing when the
     * new snapshot equals the old one.
     */
    fun update(f: (Snapshot) -> Snapshot) { _state.value = f(_state.value) }

    enum class Status { IDLE, WAITING_GPS, RECORDING, PAUSED, FINISHED }

    data class Snapshot(
        val status: Status = Status.IDLE,
        val uid: String? = null,
        val type: String = "running",
        val elapsedS: Double = 0.0,
        val movingS: Double = 0.0,
        val distM: Double = 0.0,
        val currentPaceS: Double? = null,
        val gpsAccuracyM: Float? = null,
        val lastSplit: Pair<Int, Double>? = null,
        val splits: List<Double> = emptyList(),
        val laps: List<Lap> = emptyList(),
        val lapDistM: Double = 0.0,
        val lapMovingS: Double = 0.0,
        val startedAtMs: Long? = null,
        val elevGain: Double = 0.0,
        val lat: Double? = null,
        val lon: Double? = null,
        val routeSize: Int = 0,
        val guide: GuideView? = null,
        val voice: Boolean = true,
    ) {
        /** Average pace in seconds per km; null under 50 m or with no moving time. */
        val avgPaceS: Double? get() =
            if (distM >= 50.0 && movingS > 0) movingS / (distM / 1000.0) else null
        /**
         * GPS counts as good only when an accuracy is known and at most 20 m.
         */
        val gpsGood: Boolean get() = gpsAccuracyM != null && gpsAccuracyM <= 20f
    }

    /** Lap pace in seconds per km; null under 20 m or with no moving time. */
    data class Lap(val distM: Double, val movingS: Double) {
        /**
         * For example, 400 m in 100 s gives 100 / 0.4 = 250 s per km.
         */
        val paceS: Double? get() =
            if (distM >= 20.0 && movingS > 0.0) movingS / (distM / 1000.0) else null
    }
}

fun fmtPace(s: Double?): String =
    if (s == null || s <= 0 || s > 1800) "–" else {
        // Non-positive paces and paces over 1800 s show a dash; 305.4 gives minutes 5 and seconds
        // 5, so "5:05".
        val q = s / 60.0
        val sec = (s % 60.0).toInt()
        "${q.toInt()}:${"%02d".format(sec)}"
    }

fun fmtDuration(s: Double): String {
    // Fractional seconds are dropped, and the hours field appears only from 3600 s: 3725 gives
    // "1:02:05", 125 gives "2:05".
    val t = s.toLong()
    val h = t / 3600; val m = (t % 3600) / 60; val sec = t % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}
