/*
 * Keeps each recording as two files in the app's "rec" directory: a metadata JSON file, replaced
 * via a temporary file and rename, and an append-only CSV file of track points. During recording,
 * each point is appended as one line, and reading them back skips short or malformed lines. The
 * listing methods read every metadata file, drop those that fail to parse and sort by start time,
 * so the status filters see recordings oldest first. uploadJson joins a recording's metadata with
 * its thinned points to build the server payload.
 */
package com.fenviro.app.record

import android.content.Context
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Local storage of recordings: for each workout a meta JSON + the points in a text file (CSV lines). */
class RecordStore(context: Context) {
    /**
     * The directory is created once here, and every later read and write assumes it exists.
     */
    private val dir = File(context.filesDir, "rec").apply { mkdirs() }

    data class Meta(
        val uid: String, val type: String, val startEpochMs: Long,
        val startLocal: String, var status: String = "recording",
        var durS: Double = 0.0, var movingS: Double = 0.0,
        var distM: Double = 0.0, var elevGain: Double = 0.0,
        var workout: String? = null, var guide: String? = null,
        var laps: String? = null, var endEpochMs: Long = 0,
    ) {
        /**
         * Null optional fields are written as JSON null so that from() can turn them back into
         * null.
         */
        fun toJson() = JSONObject().put("uid", uid).put("type", type)
            .put("startEpochMs", startEpochMs).put("startLocal", startLocal)
            .put("status", status).put("durS", durS).put("movingS", movingS)
            .put("distM", distM).put("elevGain", elevGain)
            .put("workout", workout ?: JSONObject.NULL)
            .put("guide", guide ?: JSONObject.NULL)
            .put("laps", laps ?: JSONObject.NULL)
            .put("endEpochMs", endEpochMs)

        companion object {
            // optDouble with no fallback yields NaN, not 0, for a missing key, and optString reads
            // a JSON null as the text "null", hence the extra check on the three optional strings.
            fun from(j: JSONObject) = Meta(
                uid = j.getString("uid"), type = j.getString("type"),
                startEpochMs = j.getLong("startEpochMs"),
                startLocal = j.getString("startLocal"),
                status = j.optString("status", "recording"),
                durS = j.optDouble("durS"), movingS = j.optDouble("movingS"),
                distM = j.optDouble("distM"), elevGain = j.optDouble("elevGain"),
                workout = j.optString("workout").takeIf { it.isNotBlank() && it != "null" },
                guide = j.optString("guide").takeIf { it.isNotBlank() && it != "null" },
                laps = j.optString("laps").takeIf { it.isNotBlank() && it != "null" },
                endEpochMs = j.optLong("endEpochMs", 0),
            )
        }
    }

    private fun metaFile(uid: String) = File(dir, "$uid.meta.json")
    private fun ptsFile(uid: String) = File(dir, "$uid.pts")

    fun saveMeta(m: Meta) {
        // Writing the full text to a temporary file first keeps a half-written file from taking
        // the meta file's name.
        val tmp = File(dir, "${m.uid}.meta.tmp")
        tmp.writeText(m.toJson().toString())
        tmp.renameTo(metaFile(m.uid)) // atomic
    }

    /** t, lat, lon, altOrNull, distM */
    fun appendPoint(uid: String, t: Double, lat: Double, lon: Double, alt: Double?, dist: Double) {
        // A null altitude becomes an empty field, which points() reads back as NaN; Locale.US
        // keeps the decimal separator a dot, so the commas only ever separate fields.
        ptsFile(uid).appendText(
            "%.1f,%.6f,%.6f,%s,%.1f\n".format(
                Locale.US, t, lat, lon, alt?.let { "%.1f".format(Locale.US, it) } ?: "", dist)
        )
    }

    /** [t, lat, lon, altOrNaN, distM] */
    fun points(uid: String): List<DoubleArray> {
        val f = ptsFile(uid)
        if (!f.exists()) return emptyList()
        return f.readLines().mapNotNull { line ->
            val p = line.split(",")
            // Lines with fewer than five fields, such as a partially written last line, are
            // dropped, and any unparsable field other than altitude drops the line as well.
            if (p.size < 5) return@mapNotNull null
            try {
                doubleArrayOf(p[0].toDouble(), p[1].toDouble(), p[2].toDouble(),
                    p[3].toDoubleOrNull() ?: Double.NaN, p[4].toDouble())
            } catch (_: Exception) { null }
        }
    }

    fun all(): List<Meta> =
        (dir.listFiles { f -> f.name.endsWith(".meta.json") } ?: emptyArray())
            .mapNotNull { try { Meta.from(JSONObject(it.readText())) } catch (_: Exception) { null } }
            .sortedBy { it.startEpochMs }

    /**
     * Since all() is sorted by start time, this is the latest recording still marked as recording.
     */
    fun unfinished(): Meta? = all().lastOrNull { it.status == "recording" }

    fun pendingUploads(): List<Meta> = all().filter { it.status == "finished" }

    fun delete(uid: String) {
        metaFile(uid).delete(); ptsFile(uid).delete()
    }

    /** The workout's JSON payload to send to the server. */
    fun uploadJson(m: Meta): JSONObject {
        val pts = points(m.uid)
        // Integer division: 45000 points give step 3 and keep indices 0, 3, 6 and so on, about
        // 15000 points, while anything under 20000 gives step 1 and keeps every point.
        val step = pts.size / 20000 + 1 // thinned to about 20000 points at most
        val arr = JSONArray()
        pts.forEachIndexed { i, p ->
            if (i % step == 0 || i == pts.lastIndex) {
                arr.put(JSONArray()
                    .put(p[0]).put(p[1]).put(p[2])
                    .put(if (p[3].isNaN()) JSONObject.NULL else p[3])
                    .put(p[4]))
            }
        }
        val payload = JSONObject()
            .put("uid", m.uid).put("type", m.type)
            .put("start", m.startLocal)
            .put("dur_s", maxOf(1.0,
                if (m.endEpochMs > m.startEpochMs) maxOf(m.durS, (m.endEpochMs - m.startEpochMs) / 1000.0)
                else m.durS))
            .put("moving_s", m.movingS).put("dist_m", m.distM)
            .put("elev_gain", m.elevGain)
            .put("points", arr)

        val w = m.workout?.let { try { JSONObject(it) } catch (_: Exception) { null } }
        val g = m.guide?.let { try { JSONObject(it) } catch (_: Exception) { null } }
        // Standalone laps are sent only when no workout parses; otherwise the laps come from the
        // guide JSON, or are an empty array if the guide is missing or unparsable.
        if (w == null) {
            m.laps?.let {
                try { payload.put("laps", JSONArray(it)) } catch (_: Exception) { }
            }
        }
        if (w != null) {
            payload.put("workout", JSONObject()
                .put("id", w.optString("id"))
                .put("title", w.optString("title"))
                .put("laps", g?.optJSONArray("laps") ?: JSONArray()))
        }
        return payload
    }
}
