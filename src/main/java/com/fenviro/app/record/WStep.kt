/*
 * Holds one workout step and converts it to and from JSON, writing absent optional fields as JSON
 * null.
 */
package com.fenviro.app.record

import org.json.JSONObject

/** One step of a structured workout, with its JSON form. */
data class WStep(
    val kind: String,
    val label: String,
    val by: String,
    val value: Double,
    val fast: Double?,
    val slow: Double?,
    val note: String?,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("kind", kind).put("label", label).put("by", by).put("value", value)
        .put("fast", fast ?: JSONObject.NULL).put("slow", slow ?: JSONObject.NULL)
        .put("note", note ?: JSONObject.NULL)

    companion object {
        // Missing kind, label and by fall back to work, Step and open. optDouble gives NaN for a
        // missing or null fast or slow, which becomes null here. A note read back as blank or as
        // the text null is also dropped.
        fun from(j: JSONObject) = WStep(
            kind = j.optString("kind", "work"),
            label = j.optString("label", "Step"),
            by = j.optString("by", "open"),
            value = j.optDouble("value", 0.0),
            fast = j.optDouble("fast").let { if (it.isNaN()) null else it },
            slow = j.optDouble("slow").let { if (it.isNaN()) null else it },
            note = j.optString("note").takeIf { it.isNotBlank() && it != "null" },
        )
    }
}
