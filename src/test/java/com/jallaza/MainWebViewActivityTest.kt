/*
 * Robolectric tests of MainWebViewActivity. The first two start it against withConfigServer to
 * check the config fetch, its retries and the first load. The rest use launchMain, which puts the
 * endpoints in place, and drive the activity through its WebView client, new intents, the back
 * key, and pause and resume.
 */
package com.jallaza

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import com.jallaza.util.EndpointHelper
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainWebViewActivityTest {
    @Test
    fun startLoadsTheConfigAndThenSiteUrlAskingOnceForStorage() = withConfigServer(MockResponse().setBody(CONFIG)) { server ->
        EndpointHelper.siteUrl = ""
        val activity = Robolectric.buildActivity(MainWebViewActivity::class.java).setup().get()
        assertFalse(activity.isFinishing)
        assertEquals("https://campus.example", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        // A second start within the skip window sends no second request and does not ask for
        // storage again.
        val second = Robolectric.buildActivity(MainWebViewActivity::class.java).setup().get()
        assertFalse(second.isFinishing)
        assertEquals("https://campus.example", shadowOf(second.webView).lastLoadedUrl)
        assertEquals(null, shadowOf(second).lastRequestedPermission)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun withoutAConfigTheStartClosesAfterEightAttempts() = withConfigServer(*Array(9) { MockResponse().setResponseCode(500) }) { server ->
        val activity = Robolectric.buildActivity(MainWebViewActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(null, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(8, server.requestCount)
    }

    @Test
    fun pageStartInjectsTheDeviceApiWithTheSavedTokenAndPullToRefresh() {
        val activity = launchMain().get()
        activity.getSharedPreferences("jallaza", 0).edit().putString("push_token", "token-1").commit()
        val scripts = mutableListOf<String>()
        // onPageStarted is called by hand on this WebView, which records every script it is asked
        // to run instead of running it.
        val page = object : WebView(activity) {
            override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
                scripts += script
            }
        }
        shadowOf(activity.webView).webViewClient.onPageStarted(page, "https://campus.example/", null)
        assertTrue(scripts[0].startsWith("window.campusDevice = "))
        assertTrue(scripts[0].contains("return \"comucroosemo\""))
        assertTrue(scripts[0].endsWith("window.fcmToken = \"token-1\""))
        assertTrue(scripts[1].contains("ptrIsRefreshScroll"))
    }

    @Test
    fun aLinkOrDataUriReachingTheRunningActivityIsRoutedAndLoaded() {
        val controller = launchMain()
        controller.newIntent(Intent().putExtra("link", "https://campus.example/news"))
        assertEquals("https://campus.example/news", shadowOf(controller.get().webView).lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("comucroosemo://go-to?path=/events")))
        assertEquals("https://campus.example/events", shadowOf(controller.get().webView).lastLoadedUrl)
    }

    @Test
    fun backKeyGoesBackButNeverToAboutBlankElseClosesAndOtherKeysReachThePage() {
        val activity = launchMain().get()
        val history = shadowOf(activity.webView)
        val back = { target: MainWebViewActivity ->
            target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        history.pushEntryToHistory("https://campus.example")
        history.pushEntryToHistory("https://campus.example/news")
        back(activity)
        assertEquals("https://campus.example", activity.webView.url)

        // Going back from /a would land on about:blank, so the page stays on /a and the activity
        // stays open.
        history.pushEntryToHistory("about:blank")
        history.pushEntryToHistory("https://campus.example/a")
        back(activity)
        assertEquals("https://campus.example/a", activity.webView.url)
        assertFalse(activity.isFinishing)

        // the WebView hands its key events to this listener before the page
        val keys = ReflectionHelpers.getField<View.OnKeyListener>(
            ReflectionHelpers.callInstanceMethod(activity.webView, "getListenerInfo"), "mOnKeyListener")
        // The listener passes both keys on by returning false, so the WebView and its page still
        // receive them.
        assertFalse(keys.onKey(activity.webView, KeyEvent.KEYCODE_A, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
        assertFalse(keys.onKey(activity.webView, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))

        // A new activity has no history to go back through, so back closes it.
        val fresh = launchMain().get()
        back(fresh)
        assertTrue(fresh.isFinishing)
    }

    @Test
    fun comingBackAfterMoreThanFiveMinutesReloads() {
        val controller = launchMain()
        // lastFocus is private and is moved back by minutesAway * 60, so it counts seconds.
        // Absences of 240 and then 360 seconds are expected to give one reload between them, for
        // the six-minute absence alone.
        val lastFocus = MainWebViewActivity::class.java.getDeclaredField("lastFocus").apply { isAccessible = true }
        val reloads = shadowOf(controller.get().webView)
        for (minutesAway in listOf(4, 6)) {
            controller.pause()
            lastFocus.setInt(controller.get(), lastFocus.getInt(controller.get()) - minutesAway * 60)
            controller.resume()
        }
        assertEquals(1, reloads.reloadInvocations)
    }
}
