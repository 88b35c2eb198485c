/*
 * Checks how finished recordings leave the device. Recordings are saved straight into RecordStore,
 * then either the main activity is launched or Uploader is called directly. The test then looks at
 * what the stub server received, the toast, the web view reloads and what is left in the store.
 */
package com.fenviro.app

import android.webkit.CookieManager
import com.fenviro.app.record.RecordStore
import com.fenviro.app.record.Uploader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class UploadTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val store by lazy { RecordStore(app) }

    /** A finished recording of [durS] seconds over [distM] metres, in a straight line north. */
    private fun finished(uid: String, durS: Double, distM: Double) {
        store.saveMeta(RecordStore.Meta(uid, "running", 1_000L, "2026-12-01 07:00", "finished", durS, durS, distM))
        // Eleven points, i = 0..10, each a tenth further in time and distance. With 1500 s and
        // 5000 m that is one point every 150 s and 500 m, and latitude rises by distance over 111
        // 000 metres per degree.
        for (i in 0..10) store.appendPoint(uid, durS * i / 10, 46.0 + distM * i / 10 / 111_000, 14.0, 300.0, distM * i / 10)
    }

    @Test fun finishedRecordingUploadsOnResume() {
        signIn()
        finished("run-1", 1500.0, 5000.0)
        val a = launch().get()
        await { stub.records.isNotEmpty() }
        val sent = stub.records.values.single()
        assertEquals("run-1", sent.getString("uid"))
        assertEquals(11, sent.getJSONArray("points").length())
        await { ShadowToast.getLatestToast() != null }
        assertEquals(a.getString(R.string.rec_uploaded, 1), ShadowToast.getTextOfLatestToast())
        assertEquals(1, shadowOf(web(a)).reloadInvocations)
        assertTrue(store.all().isEmpty())
    }

    @Test fun uploadErrorsAsTheCallersSeeThem() = runBlocking {
        signIn()
        finished("short", 20.0, 50.0)
        // 20 s and 50 m fall under the stub's floor of 60 s and 100 m, so it answers 422. Nothing
        // counts as uploaded, and the recording is deleted rather than kept.
        assertEquals(0, Uploader.uploadPending(app))
        assertTrue("a 422 drops it", store.all().isEmpty())

        finished("later", 600.0, 2000.0)
        // A session token the stub never issued fails its authed check, so the server answers 401.
        CookieManager.getInstance().setCookie("https://app.example", "fenviro_session=expired")
        val unauth = Uploader.upload(app, "later") as Uploader.Result.Failed
        assertFalse("a 401 is not offline", unauth.offline)

        // With the server stopped the request cannot connect. Uploader reports that as offline,
        // and the recording stays pending.
        stub.stop()
        val offline = Uploader.upload(app, "later") as Uploader.Result.Failed
        assertTrue(offline.offline)
        assertEquals(listOf("later"), store.pendingUploads().map { it.uid })
    }
}
