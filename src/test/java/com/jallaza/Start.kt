package com.jallaza

import android.webkit.WebView
import com.jallaza.util.EndpointHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of starting the app: Robolectric launches MainWebViewActivity as Android would
 * and this prints what it loaded. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainWebViewActivity::class.java).setup().get()
        println("config: ${EndpointHelper.configUrl}")
        println("apiUrl: ${EndpointHelper.apiUrl}")
        println("siteUrl: ${EndpointHelper.siteUrl}")
        println("externalUrlList: ${EndpointHelper.externalUrlList.joinToString()}")
        println("enable3rdPartyCookies: ${EndpointHelper.enable3rdPartyCookies}")
        println("activity finishing: ${activity.isFinishing}")
        println("WebView loaded: ${shadowOf(activity.findViewById<WebView>(R.id.mainWebView)).lastLoadedUrl}")
    }
}
