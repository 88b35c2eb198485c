package com.fenviro.app

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ShellTest : AppTest() {
    @Test fun startLoadsDashboardBehindOverlay() {
        val a = launch().get()
        assertEquals("https://app.example/dashboard", shadowOf(web(a)).lastLoadedUrl)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.loading).visibility)
        assertTrue(web(a).settings.userAgentString.contains("FenviroAndroid/" + BuildConfig.VERSION_NAME))
    }
}
