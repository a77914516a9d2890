package com.jallaza

import android.app.Activity
import android.webkit.WebView
import com.jallaza.util.EndpointHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val CONFIG = """{"apiUrl": "https://api.campus.example", "siteUrl": "https://campus.example",
    "csrfTokenName": "csrftoken", "externalUrlList": ["https://store.example/", "https://maps.example/"],
    "enable3rdPartyCookies": true}"""

/** Runs [block] with the app's config setting pointed at a local server that gives [responses]. */
fun withConfigServer(vararg responses: MockResponse, block: (MockWebServer) -> Unit) {
    val server = MockWebServer()
    responses.forEach { server.enqueue(it) }
    server.start()
    System.setProperty("jallaza.configBase", server.url("/partners/").toString())
    EndpointHelper.lastUpdated = 0
    try {
        block(server)
    } finally {
        System.clearProperty("jallaza.configBase")
        server.shutdown()
    }
}

/**
 * Launches the main activity as the launcher does, with the endpoints that CONFIG loads in place,
 * and takes the first start's storage permission request off the started activities.
 */
fun launchMain(): ActivityController<MainWebViewActivity> {
    EndpointHelper.apiUrl = "https://api.campus.example"
    EndpointHelper.siteUrl = "https://campus.example"
    EndpointHelper.externalUrlList = arrayOf("https://store.example/", "https://maps.example/")
    EndpointHelper.lastUpdated = System.currentTimeMillis()
    val controller = Robolectric.buildActivity(MainWebViewActivity::class.java).setup()
    shadowOf(controller.get()).clearNextStartedActivities()
    return controller
}

val Activity.webView: WebView get() = findViewById(R.id.mainWebView)
