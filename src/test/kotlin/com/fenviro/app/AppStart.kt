package com.fenviro.app

import android.view.View
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The README's start command: MainActivity started as the launcher starts it, with the stub server running. */
class AppStart : AppTest() {
    @Test fun start() {
        val a = launch().get()
        println("Stub server: ${stub.origin}")
        println("MainActivity loading: ${shadowOf(web(a)).lastLoadedUrl}")
        println("Loading overlay shown: ${a.findViewById<View>(R.id.loading).visibility == View.VISIBLE}")
        println("User agent: ${web(a).settings.userAgentString}")
    }
}
