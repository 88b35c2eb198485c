/*
 * Represents a workout with its ordered steps and converts it to and from JSON, handing each step
 * to WStep. list parses a JSON array string into workouts.
 */
package com.fenviro.app.record

import org.json.JSONArray
import org.json.JSONObject

/** A structured workout and its steps. */
data class Workout(
    val id: String,
    val title: String,
    val summary: String,
    val today: Boolean,
    val plan: Boolean,
    val steps: List<WStep>,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("summary", summary)
        .put("today", today).put("plan", plan)
        .put("steps", JSONArray().also { a -> steps.forEach { a.put(it.toJson()) } })

    companion object {
        fun from(j: JSONObject): Workout {
            // A missing steps array gives an empty list rather than an error.
            val steps = j.optJSONArray("steps")?.let { a ->
                (0 until a.length()).map { WStep.from(a.getJSONObject(it)) }
            } ?: emptyList()
            return Workout(
                id = j.optString("id"),
                title = j.optString("title", "Workout"),
                summary = j.optString("summary"),
                today = j.optBoolean("today"),
                plan = j.optBoolean("plan"),
                steps = steps,
            )
        }

        fun list(json: String?): List<Workout> {
            return try {
                // A null string parses as an empty array, and workouts with no steps are filtered
                // out. Any parse error, such as a non-object element, makes the whole result empty
                // rather than partial.
                val a = JSONArray(json ?: "[]")
                (0 until a.length()).map { from(a.getJSONObject(it)) }.filter { it.steps.isNotEmpty() }
            } catch (e: Exception) { emptyList() }
        }
    }
}
