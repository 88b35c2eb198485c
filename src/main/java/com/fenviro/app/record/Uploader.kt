/*
 * Sends locally stored recordings to the record endpoint and turns each outcome into a Result.
 * uploadPending runs upload over each queued recording in turn, counts successes, deletes those
 * the server rejects as too short, and halts on any failure.
 */
package com.fenviro.app.record

import android.content.Context
import com.fenviro.app.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Uploads finished recordings to the server. */
object Uploader {

    sealed class Result {
        data class Saved(val activityId: Long) : Result()
        object TooShort : Result()
        data class Failed(val message: String, val offline: Boolean) : Result()
    }

    /**
     * Runs on the IO dispatcher. A uid with no stored recording fails without being marked
     * offline.
     */
    suspend fun upload(c: Context, uid: String): Result = withContext(Dispatchers.IO) {
        val store = RecordStore(c)
        val m = store.all().firstOrNull { it.uid == uid } ?: return@withContext Result.Failed("Recording not found.", false)
        try {
            val r = Api.post("/api/record", store.uploadJson(m))
            // The local copy is removed only after the post returns, so a failed post leaves it
            // stored for a later retry.
            store.delete(uid)
            Result.Saved(r.optLong("id"))
        } catch (e: Api.ApiException) {
            if (e.status == 422) Result.TooShort
            else Result.Failed(e.message ?: "Upload failed.", e.status == 0)
        } catch (e: Exception) {
            // Any exception other than Api.ApiException is reported as offline.
            Result.Failed("You're offline.", true)
        }
    }

    /** Uploads everything queued. Returns how many were saved. */
    suspend fun uploadPending(c: Context): Int {
        if (!Api.signedIn()) return 0
        var saved = 0
        for (m in RecordStore(c).pendingUploads()) {
            when (val r = upload(c, m.uid)) {
                is Result.Saved -> saved++
                is Result.TooShort -> RecordStore(c).delete(m.uid)  // too short to save — drop it
                is Result.Failed -> break                            // stop at the first failure
            }
        }
        return saved
    }
}
