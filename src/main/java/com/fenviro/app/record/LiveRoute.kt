package com.fenviro.app.record

import kotlin.math.max

/**
 * The in-progress route as [lat, lon] pairs.
 */
object LiveRoute {
    // [lat, lon] pairs, appended as fixes arrive.
    private val pts = ArrayList<DoubleArray>()

    /**
     * After a clear, an index a reader kept from before gets an empty list until the route grows
     * past it again.
     */
    @Synchronized fun clear() { pts.clear() }
    @Synchronized fun add(lat: Double, lon: Double) {
        pts.add(doubleArrayOf(lat, lon))
    }
    @Synchronized fun size(): Int = pts.size
    /** A copy of the points from index [i] on, so a reader can append incrementally. */
    @Synchronized fun from(i: Int): List<DoubleArray> =
        if (i >= pts.size) emptyList() else ArrayList(pts.subList(max(0, i), pts.size))
}
