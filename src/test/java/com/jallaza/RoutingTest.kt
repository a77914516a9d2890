/*
 * Robolectric tests of how the WebView clients route a navigation. navigate calls
 * shouldOverrideUrlLoading directly with a main-frame GET request. False means the WebView loads
 * the URL itself; true means the client took it over, either by loading another URL or by starting
 * an activity.
 */
package com.jallaza

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoutingTest {
    /**
     * JUnit makes a new instance for each test, so each test launches its own main activity with
     * the endpoints from launchMain.
     */
    private val main = launchMain().get()

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Navigates [view] to [url] as the WebView does: true when its client took the load over. */
    private fun navigate(view: WebView, url: String) =
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request(url))

    @Test
    fun siteAndApiLinksStayInTheMainWebView() {
        // Both the siteUrl host and the apiUrl host stay in the main WebView.
        assertFalse(navigate(main.webView, "https://campus.example/courses"))
        assertFalse(navigate(main.webView, "https://api.campus.example/login"))
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun otherHostsOpenTheExternalWebView() {
        assertTrue(navigate(main.webView, "https://news.example/story"))
        val external = shadowOf(main).nextStartedActivity
        assertEquals(ExternalWebViewActivity::class.java.name, external.component!!.className)
        assertEquals("https://news.example/story", external.getStringExtra("link"))
        // The main WebView still shows the site, so the outside page was not loaded there.
        assertEquals("https://campus.example", shadowOf(main.webView).lastLoadedUrl)
    }

    @Test
    fun externalUrlListPrefixesAndDocumentsGoToOtherApps() {
        // A URL under an externalUrlList prefix and a .pdf file, one of the EXTERNAL_MIME_TYPES,
        // both go out as a browsable ACTION_VIEW with no component, leaving Android to match them
        // to an app.
        for (url in listOf("https://store.example/item/1", "https://campus.example/files/syllabus.pdf")) {
            assertTrue(navigate(main.webView, url))
            val outside = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, outside.action)
            assertEquals(Uri.parse(url), outside.data)
            assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE))
            assertNull(outside.component)
        }
        assertEquals("https://campus.example", shadowOf(main.webView).lastLoadedUrl)
    }

    @Test
    fun appSchemeLinksOpenTheSite() {
        assertTrue(navigate(main.webView, "comucroosemo://go-to?path=/events"))
        assertEquals("https://campus.example/events", shadowOf(main.webView).lastLoadedUrl)
        // Loading about:blank first shows that the next navigation really loads the site again,
        // rather than the old URL staying in place.
        main.webView.loadUrl("about:blank")
        // A link without go-to opens siteUrl itself.
        assertTrue(navigate(main.webView, "comucroosemo://profile"))
        assertEquals("https://campus.example", shadowOf(main.webView).lastLoadedUrl)
    }

    @Test
    fun aBrowserFallbackUrlReplacesTheRequest() {
        val url = "intent://scan/#Intent;scheme=scanner;S.browser_fallback_url=https%3A%2F%2Fcampus.example%2Fhelp;end"
        assertTrue(navigate(main.webView, url))
        assertEquals("https://campus.example/help", shadowOf(main.webView).lastLoadedUrl)
    }

    @Test
    fun externalWebViewShowsItsLinkAndSendsSiteLinksBackToTheMain() {
        val external = Robolectric.buildActivity(ExternalWebViewActivity::class.java,
            Intent(main, ExternalWebViewActivity::class.java).putExtra("link", "https://news.example/story")).setup().get()
        assertEquals("https://news.example/story", shadowOf(external.webView).lastLoadedUrl)
        // A further link on the outside page stays in the external WebView.
        assertFalse(navigate(external.webView, "https://news.example/next"))

        assertTrue(navigate(external.webView, "https://campus.example/courses"))
        val back = shadowOf(external).nextStartedActivity
        assertEquals(MainWebViewActivity::class.java.name, back.component!!.className)
        assertEquals("https://campus.example/courses", back.getStringExtra("link"))
        // A site link goes back to MainWebViewActivity with FLAG_ACTIVITY_CLEAR_TOP, which returns
        // to the running instance and closes the activities above it.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }
}
