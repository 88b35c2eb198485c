@file:JvmName("RecordStateKt")

package com.fenviro.app.record

fun fmtPace(s: Double?): String =
    if (s == null || s <= 0 || s > 1800) "–" else {
        // For 305.7 s, this gives 5 minutes and 5 truncated seconds, so "5:05".
        val q = s / 60.0
        val sec = (s % 60.0).toInt()
        "${q.toInt()}:${"%02d".format(sec)}"
    }

fun fmtDuration(s: Double): String {
    val t = s.toLong()
    val h = t / 3600; val m = (t % 3600) / 60; val sec = t % 60
    // Hours appear only from 3600 s upward.
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}
