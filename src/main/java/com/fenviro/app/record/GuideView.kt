package com.fenviro.app.record

// Everything the recording chrome draws for the guide bar, distilled to plain data.
data class GuideView(
    val title: String,          // session title
    val index: Int,             // section index
    val count: Int,             // total sections
    val label: String,          // section label
    val kind: String,           // section kind
    val remaining: String,      // remaining-distance text
    val target: String?,        // target text
    val status: String?,        // status text
    val next: String?,          // next-section text
    val done: Boolean,          // session completed
    val open: Boolean,
    val note: String? = null,
)
