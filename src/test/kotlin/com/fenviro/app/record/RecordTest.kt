/*
 * Drives the recorder end to end under Robolectric. The activity's buttons send intents to
 * RecordService and pump hands those intents over; fix feeds simulated GPS fixes while moving the
 * shadow clock. Assertions read the shared RecordState snapshot, RecordStore and the stub server's
 * records. RecordState carries over between tests, so setUp resets it. The held ServiceController
 * must be set to null once the service it wraps has stopped or been destroyed.
 */
package com.fenviro.app.record

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.fenviro.app.AppTest
import com.fenviro.app.MainActivity
import com.fenviro.app.R
import com.fenviro.app.record.RecordState.Status
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

class RecordTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<RecordService>? = null
    /**
     * Read afresh on each use, so it always shows the snapshot the service published last.
     */
    private val state get() = RecordState.state.value
    private val twoSteps = """[{"id":"w1","title":"2 x 300","steps":[
        {"kind":"work","label":"Fast","by":"dist","value":300,"fast":270,"slow":300},
        {"kind":"recover","label":"Jog","by":"dist","value":300}]}]"""
    /**
     * Latitude of the last fix; every fix moves it north, so the fixes lie on one straight line.
     */
    private var lat = 46.0

    @Before fun setUp() {
        RecordState.set(RecordState.Snapshot())
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5)) // a device's clock has run since boot
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** Hands the intents the app sent to RecordService to the running service, then runs the main looper. */
    private fun pump() {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            // The first intent builds and creates the service. Later intents reuse the same
            // instance, so its in-memory recording survives from click to click until a test sets
            // service to null.
            val c = service ?: Robolectric.buildService(RecordService::class.java, i).create().also { service = it }
            c.get().onStartCommand(i, 0, 1) // not the controller's startCommand, which runs the looper between commands
        }
        idle()
    }

    /**
     * Pumping after each click means the service has handled the button's command before the next
     * assertion.
     */
    private fun click(a: RecordActivity, id: Int) { a.findViewById<Button>(id).performClick(); pump() }

    /** A fix [metres] north of the last one, [seconds] later. */
    private fun fix(metres: Double, seconds: Long = 30, accuracy: Float = 5f) {
        // The clock moves before the fix is built, so both of the fix's time stamps fall the given
        // seconds after the previous fix.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        // 111 195 metres per degree of latitude turns the distance into a northward step;
        // longitude stays at 14.0.
        lat += metres / 111_195.0
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 14.0; altitude = 300.0; this.accuracy = accuracy; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(loc)
        idle()
    }

    private fun open(intent: Intent = Intent(app, RecordActivity::class.java)) =
        Robolectric.buildActivity(RecordActivity::class.java, intent).setup().get()

    @Test fun recordOpenStartsTheRecorderOnceAndSavedWorkoutsAreListed() {
        val main = launch().get()
        post(main, """{"cmd":"record.open","theme":"dark","pick":"w1","workouts":$twoSteps}""")
        val started = shadowOf(main).nextStartedActivity
        assertEquals(RecordActivity::class.java.name, started.component!!.className)
        assertEquals("dark", started.getStringExtra("theme"))
        assertEquals("w1", started.getStringExtra("pick"))
        // Position 1 of the chooser is the workout named by pick.
        assertEquals(1, open(started).findViewById<Spinner>(R.id.rec_choose).selectedItemPosition)
        // Once the recorder has been opened, a second record.open starts no activity.
        post(main, """{"cmd":"record.open"}""")
        assertNull(shadowOf(main).nextStartedActivity)

        post(main, """{"cmd":"record.workouts","workouts":$twoSteps}""")
        // record.workouts only stores the list. A fresh RecordActivity then shows two chooser
        // entries for the one workout in twoSteps.
        assertEquals(2, open().findViewById<Spinner>(R.id.rec_choose).count)
    }

    @Test fun freeRunIsRecordedAndUploaded() {
        signIn()
        val a = open()
        click(a, R.id.rec_start)
        assertEquals(Status.WAITING_GPS, state.status)
        // A fix with 50 m accuracy leaves the status waiting; the 5 m fixes that follow start the
        // recording.
        fix(0.0, accuracy = 50f)
        assertEquals(Status.WAITING_GPS, state.status)
        // The first accepted fix only anchors the track. The twelve 100 m, 30 s fixes after it
        // give 1200 m and 360 s of moving time, one finished km split and 13 stored points.
        for (i in 0..12) fix(if (i == 0) 0.0 else 100.0)
        assertEquals(Status.RECORDING, state.status)
        assertEquals(1200.0, state.distM, 5.0)
        assertEquals(360.0, state.movingS, 0.5)
        assertEquals(1, state.splits.size)
        assertEquals("1.20 km", a.findViewById<TextView>(R.id.rec_dist).text.toString())
        assertEquals(13, RecordStore(app).points(state.uid!!).size)

        // Paused time adds no moving time and no distance.
        click(a, R.id.rec_pause)
        fix(500.0, seconds = 300)
        click(a, R.id.rec_pause)
        // The first fix after resuming adds nothing, so only the 100 m, 30 s fix counts: 1300 m
        // and 390 s.
        fix(0.0)
        fix(100.0)
        assertEquals(1300.0, state.distM, 5.0)
        assertEquals(390.0, state.movingS, 0.5)

        click(a, R.id.rec_finish)
        await { stub.records.isNotEmpty() }
        val sent = stub.records.values.single()
        // 13 points from before the pause plus 2 after it; the fix taken while paused is not sent.
        assertEquals(15, sent.getJSONArray("points").length())
        assertEquals(1300.0, sent.getDouble("dist_m"), 5.0)
        // The uid clears once the upload has been accepted. After that the activity is finishing
        // and the store is empty.
        await { state.uid == null }
        assertTrue(a.isFinishing)
        assertTrue(RecordStore(app).all().isEmpty())
    }

    @Test fun guidedWorkoutAdvancesOnDistanceSpeaksAndUploadsItsLaps() {
        signIn()
        RecordActivity.saveWorkouts(app, twoSteps)
        val a = open()
        a.findViewById<Spinner>(R.id.rec_choose).setSelection(1)
        click(a, R.id.rec_start)
        fix(0.0)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The speech engine's init is fired by hand; only after it does the first step's
        // announcement show up.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(tts.spokenTextList.first().startsWith("Fast. 300 metres"))
        // Four 100 m fixes make 400 m: past the 300 m Fast step and 100 m into Jog.
        repeat(4) { fix(100.0, seconds = 25) }
        assertEquals(2, state.guide!!.index)
        assertEquals("Jog", a.findViewById<TextView>(R.id.guide_step).text.toString().substringAfter("· ").substringBefore(" ("))
        assertTrue(tts.spokenTextList.toString(), tts.spokenTextList.any { it.startsWith("Jog. 300 metres") })
        // Next during a pause ends the step at the recording's time, not the clock's.
        click(a, R.id.rec_pause)
        val pausedAt = state.elapsedS
        // The wall clock moves 60 s after the pause, yet the second lap must end at pausedAt.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        click(a, R.id.rec_next)
        assertTrue(state.guide!!.done)
        click(a, R.id.rec_pause)
        click(a, R.id.rec_finish)
        await { stub.records.isNotEmpty() }
        val laps = stub.records.values.single().getJSONObject("workout").getJSONArray("laps")
        assertEquals(listOf("Fast", "Jog"), (0 until laps.length()).map { laps.getJSONObject(it).getString("label") })
        assertEquals(pausedAt, laps.getJSONObject(1).getDouble("end"), 0.1)
    }

    @Test fun unfinishedRecordingResumesWithItsGuideSplitsAndLap() {
        val w = Workout.list(twoSteps).single()
        val store = RecordStore(app)
        // The start time lies 600 s back while durS is 300, so the resumed duration comes from the
        // stored meta, not the wall clock.
        store.saveMeta(RecordStore.Meta("left", "running", System.currentTimeMillis() - 600_000, "2026-12-01 07:00",
            durS = 300.0, movingS = 300.0, distM = 1200.0, workout = w.toJson().toString(), laps = """[{"dist_m":700,"moving_s":200}]""",
            guide = JSONObject().put("i", 1).put("t", 250.0).put("d", 1100.0).put("laps", org.json.JSONArray()).toString()))
        // Points as (time, distance). The 1000 m mark is reached at 240 s, which becomes the only
        // split.
        for ((t, d) in listOf(0.0 to 0.0, 240.0 to 1000.0, 300.0 to 1200.0)) store.appendPoint("left", t, lat, 14.0, null, d)
        open()
        pump()
        assertEquals(2, state.guide!!.index)
        // The stored step began at d = 1100 and 1200 m is recorded, which leaves 200 of the 300 m
        // step.
        assertEquals("200 m", state.guide!!.remaining)
        assertEquals(listOf(240.0), state.splits)
        // 1200 − 700 = 500 m and 300 − 200 = 100 s since the stored lap.
        assertEquals(500.0, state.lapDistM, 0.1)
        assertEquals(100.0, state.lapMovingS, 0.1)
        fix(0.0)
        // fix(0.0) only anchors again. 850 m over 200 s reaches 2050 m at 500 s, so the second
        // split is 500 − 240 = 260.
        fix(850.0, seconds = 200)
        assertEquals("left", state.uid)
        assertEquals(listOf(240.0, 260.0), state.splits.map { Math.round(it).toDouble() })

        // Killed again, and finished before the first fix: the time is the one it was resumed with.
        service!!.destroy(); service = null
        RecordState.set(RecordState.Snapshot())
        click(open(), R.id.rec_finish)
        await { state.uid == null }
        // 300 s from the stored meta plus 200 s recorded after resuming gives 500 s.
        assertEquals(500.0, store.pendingUploads().single().durS, 1.0)
    }

    @Test fun finishKeepsOrDropsByTheServersAnswer() {
        signIn()
        val a = open()
        click(a, R.id.rec_start)
        // 20 m in 30 s is below the stub's 60 s and 100 m floor, so it answers 422 and the
        // recording is deleted.
        fix(0.0); fix(20.0)
        click(a, R.id.rec_finish)
        await { state.uid == null }
        assertTrue("too short: dropped", RecordStore(app).all().isEmpty())

        RecordState.set(RecordState.Snapshot()); service = null // that service has stopped
        val b = open()
        click(b, R.id.rec_start)
        // 200 m over 60 s. Stopping the stub then makes the upload fail as offline, so this
        // recording stays pending.
        fix(0.0); fix(100.0); fix(100.0)
        stub.stop()
        // Clicked without pumping, so the finish and the start that follows reach the service in
        // one pump, in that order.
        b.findViewById<Button>(R.id.rec_finish).performClick()
        click(b, R.id.rec_start) // a new run while the last one still uploads
        await { ShadowToast.shownToastCount() == 2 }
        assertEquals(Status.WAITING_GPS, state.status)
        assertEquals("finished", RecordStore(app).pendingUploads().single().status)
        // The new run keeps the service alive; finishing it before any fix is recorded makes the
        // service stop itself.
        assertFalse(shadowOf(service!!.get()).isStoppedBySelf)
        click(b, R.id.rec_finish) // nothing recorded yet
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }
}
