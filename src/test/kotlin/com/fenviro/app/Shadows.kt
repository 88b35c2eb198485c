package com.fenviro.app

import android.content.Context
import android.webkit.WebView
import androidx.health.connect.client.HealthConnectClient
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The WebView's Chromium provider is not here: the message listener is reported and captured. */
@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        var listener: WebViewCompat.WebMessageListener? = null

        @JvmStatic @Implementation
        fun addWebMessageListener(web: WebView, name: String, origins: Set<String>, l: WebViewCompat.WebMessageListener) {
            listener = l
        }
    }
}

/** Health Connect is a host that is not here: the app's own calls reach connect-testing's fake. */
@Implements(HealthConnectClient.Companion::class)
class ShadowHealthConnect {
    @Implementation fun getSdkStatus(context: Context, provider: String): Int = status
    @Implementation fun getOrCreate(context: Context, provider: String): HealthConnectClient = client!!

    companion object {
        var status = HealthConnectClient.SDK_UNAVAILABLE
        var client: HealthConnectClient? = null
    }
}

/** WebView.postUrl reaches the Chromium provider, which is not here: the post is recorded. */
@Implements(android.webkit.WebView::class)
class ShadowPostWebView : org.robolectric.shadows.ShadowWebView() {
    @Implementation fun postUrl(url: String, postData: ByteArray) {
        lastPostUrl = url
        lastPostData = postData
    }

    companion object {
        var lastPostUrl: String? = null
        var lastPostData: ByteArray? = null
    }
}
