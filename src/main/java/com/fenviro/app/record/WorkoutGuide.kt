/*
 * Steps a runner through a workout's steps, turning time and distance samples into step changes, a
 * pace status, and spoken or vibrating cues. The caller calls begin once and then feeds update
 * with each sample; next and close force a step to end, and view builds the display snapshot. Each
 * finished step is appended to laps as a JSON object, and state/restore save and reload the step
 * index, step start and laps. Speech is queued until the text-to-speech engine finishes starting,
 * and audio focus is requested for each utterance and released when it ends.
 */
package com.fenviro.app.record

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WorkoutGuide(private val c: Context, val workout: Workout, var voice: Boolean) {
    /**
     * Index into workout.steps; reaching steps.size marks the workout done.
     */
    private var i = 0
    /**
     * Start time and distance of the current step, in the same units as the samples; progress is
     * measured from here.
     */
    private var startT = 0.0
    private var startD = 0.0
    /**
     * Shared by the 100-metre and 10-second warnings so each step gives at most one, reset on
     * every advance.
     */
    private var warned100 = false
    /**
     * Starts far in the past so the first off-pace cue is not held back by the 25-second gap.
     */
    private var lastCue = -1000.0
    /**
     * Time the pace first left the target band; null while in band or not recording.
     */
    private var outSince: Double? = null
    private var warnedOut = false
    /**
     * One of "fast", "slow", "in", or null when pace is not being judged.
     */
    var status: String? = null
        private set
    val laps = JSONArray()

    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private val audio = c.getSystemService(AudioManager::class.java)
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).build()
    /**
     * Holds text asked for before the engine was ready; flushed in order once start-up succeeds,
     * and kept unspoken if it fails.
     */
    private val pending = ArrayList<String>()

    init {
        tts = TextToSpeech(c) { status ->
            ttsReady = (status == TextToSpeech.SUCCESS)
            if (ttsReady) {
                val loc = Locale.getDefault()
                // Falls back to UK English when the default locale reports a negative
                // (unsupported) availability code.
                tts?.language = if ((tts?.isLanguageAvailable(loc) ?: -1) >= 0) loc else Locale.UK
                tts?.setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) {}
                    // Focus is released after each utterance, matching the request made in
                    // speakNow.
                    override fun onDone(id: String?) { audio.abandonAudioFocusRequest(focus) }
                    @Deprecated("") override fun onError(id: String?) { audio.abandonAudioFocusRequest(focus) }
                })
                for (p in pending) speakNow(p)
                pending.clear()
            }
        }
    }

    // ---- engine ----
    val done get() = i >= workout.steps.size

    fun begin(t: Double, d: Double) { startT = t; startD = d; announce() }

    /** Feed one progress sample. Returns true if the step advanced. */
    fun update(t: Double, d: Double, pace: Double?, recording: Boolean): Boolean {
        // Pausing clears outSince so the 8-second off-pace timer starts over after resuming.
        if (done || !recording) { if (!recording) outSince = null; return false }
        val s = workout.steps[i]
        val prog = if (s.by == "dist") d - startD else t - startT
        val rem = s.value - prog
        // Open steps never end here. Example: a 400 m step started at d=1000 advances once d
        // reaches 1400.
        if (s.by != "open" && rem <= 0) { advance(t, d); return true }
        // For a 1000 m work step, this fires once when 900 m are covered.
        if (s.by == "dist" && s.kind == "work" && s.value >= 400 && rem <= 100 && !warned100) {
            warned100 = true; say("100 metres to go")
        }
        if (s.by == "time" && s.value >= 60 && rem <= 10 && !warned100) {
            warned100 = true; say("10 seconds")
        }
        // Pace is ignored for the first 100 m or 20 s of a step.
        val settled = if (s.by == "dist") prog >= 100 else prog >= 20
        // Pace is in seconds per km, so lower is faster. With fast=300, slow=320 and tol=5: 294
        // gives "fast", 326 gives "slow", 305 gives "in".
        status = if (s.fast != null && s.slow != null && pace != null && settled) {
            val tol = 5.0
            when {
                pace < s.fast - tol -> "fast"
                pace > s.slow + tol -> "slow"
                else -> "in"
            }
        } else null
        if (status == "fast" || status == "slow") {
            if (outSince == null) outSince = t
            // A cue needs 8 s continuously off pace and 25 s since the last cue.
            if (t - outSince!! >= 8 && t - lastCue >= 25) {
                lastCue = t; warnedOut = true
                val msg = if (status == "slow")
                    "Speed up. You're at ${spoken(pace!!)}. Target ${spoken(s.fast!!)} to ${spoken(s.slow!!)}"
                else
                    "Ease off. You're at ${spoken(pace!!)}. Target ${spoken(s.fast!!)} to ${spoken(s.slow!!)}"
                say(msg); buzz(if (status == "slow") longArrayOf(0, 400, 150, 400)
                    else longArrayOf(0, 120, 100, 120, 100, 120))
            }
        } else {
            outSince = null
            // Confirms once after an off-pace warning, at least 5 s after that warning.
            if (status == "in" && warnedOut && t - lastCue >= 5) { warnedOut = false; lastCue = t; say("Good, on pace") }
        }
        return false
    }

    fun next(t: Double, d: Double) { if (!done) advance(t, d) }

    /**
     * A step younger than 5 s gets no lap; otherwise a partial lap is logged and the guide jumps
     * to done without announcing.
     */
    fun close(t: Double, d: Double) { if (!done && !(t - startT < 5)) { lap(workout.steps[i], t, d); i = workout.steps.size } }

    private fun lap(s: WStep, t: Double, d: Double) {
        laps.put(JSONObject().put("label", s.label).put("kind", s.kind).put("by", s.by)
            .put("value", s.value).put("start", startT).put("end", t).put("dist", d - startD)
            .put("fast", s.fast ?: JSONObject.NULL).put("slow", s.slow ?: JSONObject.NULL))
    }

    private fun advance(t: Double, d: Double) {
        // The lap is logged before the index moves, and the new step's start is set to the current
        // sample.
        lap(workout.steps[i], t, d); i++
        startT = t; startD = d; warned100 = false; outSince = null; warnedOut = false; status = null
        if (done) { say("Workout complete. Great work. Keep going or tap Finish."); buzz(longArrayOf(0, 300, 120, 300, 120, 600)) }
        else announce()
    }

    private fun announce() {
        val s = workout.steps[i]
        // Examples: 1500 m gives "1.5 kilometres", and 90 s gives "1.5 minutes".
        val len = when (s.by) {
            "dist" -> if (s.value >= 1000) "${trim(s.value / 1000)} kilometres" else "${s.value.toInt()} metres"
            "time" -> if (s.value >= 60) "${trim(s.value / 60)} minutes" else "${s.value.toInt()} seconds"
            else -> "until you tap next"
        }
        val pl = if (s.fast != null && s.slow != null)
            " at ${spoken(s.fast)} to ${spoken(s.slow)}"
        else if (s.note != null) ". ${s.note}"
        else when (s.kind) { "recover" -> ". Easy jog"; "warmup", "cooldown" -> ". Easy"; "work" -> ". Run, easy effort"; else -> "" }
        say("${s.label}. $len$pl")
        buzz(longArrayOf(0, 250))
    }

    fun view(t: Double, d: Double): GuideView {
        if (done) return GuideView(workout.title, workout.steps.size, workout.steps.size, "Workout complete",
            "done", "", null, null, null, true, false, null)
        val s = workout.steps[i]
        val prog = if (s.by == "dist") d - startD else t - startT
        val remaining = if (s.by == "dist") {
            val r = s.value - prog
            // Example: r=1234 shows "1.23 km"; an overshoot shows "0 m".
            if (r >= 1000) "%.2f km".format(r / 1000) else "${maxOf(0, r.toInt())} m"
        } else if (s.by == "time") fmtDuration(maxOf(0.0, s.value - prog))
        else fmtDuration(t - startT)
        val target = if (s.fast != null && s.slow != null) "${fmtPace(s.fast)}–${fmtPace(s.slow)} /km" else null
        val n = workout.steps.getOrNull(i + 1)
        val nextLabel = n?.let {
            val dist = if (it.by == "dist") if (it.value >= 1000) "${trim(it.value / 1000)} km" else "${it.value.toInt()} m"
                else if (it.by == "time") fmtDuration(it.value) else "open"
            "${it.label} · $dist"
        }
        return GuideView(workout.title, i + 1, workout.steps.size, s.label, s.kind, remaining, target,
            status, nextLabel, false, s.by == "open", s.note)
    }

    /**
     * Whole values lose their decimals: 2.0 gives "2" and 1.5 gives "1.5".
     */
    private fun trim(v: Double) = if (v % 1.0 == 0.0) v.toInt().toString() else "%.1f".format(v)
    private fun spoken(paceS: Double): String {
        // Examples: 300 gives "5 flat" and 305 gives "5 05".
        val m = (paceS / 60).toInt(); val s = (paceS % 60).toInt()
        return if (s == 0) "$m flat" else "$m ${"%02d".format(s)}"
    }

    // ---- speech + haptics ----
    private fun say(text: String) {
        if (!voice) return
        if (ttsReady) speakNow(text) else pending.add(text)
    }

    private fun speakNow(text: String) {
        audio.requestAudioFocus(focus)
        // QUEUE_ADD plays cues one after another instead of cutting off one that is still
        // speaking.
        tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "pvk-${SystemClock.elapsedRealtime()}")
    }

    private fun buzz(pattern: LongArray) {
        @Suppress("DEPRECATION")
        val v = if (Build.VERSION.SDK_INT >= 31)
            c.getSystemService(VibratorManager::class.java)?.defaultVibrator
        else c.getSystemService(Vibrator::class.java)
        // Any vibration exception is swallowed so haptics cannot break update.
        try { v?.vibrate(VibrationEffect.createWaveform(pattern, -1)) } catch (_: Exception) {}
    }

    fun shutdown() { tts?.stop(); tts?.shutdown(); tts = null; audio.abandonAudioFocusRequest(focus) }

    /** Snapshot of the current step, its start point, the laps and the voice setting. */
    fun state(): JSONObject = JSONObject().put("i", i).put("t", startT).put("d", startD)
        .put("laps", laps).put("voice", voice)

    @Throws(JSONException::class)
    fun restore(j: JSONObject) {
        // Missing keys fall back to 0 or NaN, and laps are appended to whatever the array already
        // holds.
        i = j.optInt("i"); startT = j.optDouble("t"); startD = j.optDouble("d")
        val arr = j.optJSONArray("laps")
        arr?.let { for (x in 0 until it.length()) laps.put(it.get(x)) }
    }
}
