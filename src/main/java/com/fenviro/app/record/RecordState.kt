package com.fenviro.app.record

/**
 * Gjendja e regjistrimit qe ndiqet nga UI.
 */
object RecordState {

    /**
     * Changes always replace the whole immutable Snapshot, and StateFlow skips emitting a value
     * equal to the current one.
     */
    private val _state = kotlinx.coroutines.flow.MutableStateFlow(Snapshot())
    val state: kotlinx.coroutines.flow.StateFlow<Snapshot> = _state

    fun set(s: Snapshot) { _state.value = s }
    fun update(f: (Snapshot) -> Snapshot) { _state.value = f(_state.value) }

    enum class Status { IDLE, WAITING_GPS, RECORDING, PAUSED, FINISHED }

    /**
     * For avgPaceS, 1500 s of moving time over 5000 m gives 300 s per km.
     */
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
        /** Ritmi mesatar ne sekonda per km; null nen 50 m ose pa kohe levizje. */
        val avgPaceS: Double? get() =
            if (distM >= 50.0 && movingS > 0) movingS / (distM / 1000.0) else null
        /**
         * A null accuracy, as before any fix, counts as poor GPS, while exactly 20 m still counts
         * as good.
         */
        val gpsGood: Boolean get() = gpsAccuracyM != null && gpsAccuracyM <= 20f
    }

    /** Ritmi i xhiros ne sekonda per km; null nen 20 m ose pa kohe levizje. */
    data class Lap(val distM: Double, val movingS: Double) {
        val paceS: Double? get() =
            if (distM >= 20.0 && movingS > 0.0) movingS / (distM / 1000.0) else null
    }
}
