/*
 * Checks EndpointHelper.updateEndpoints against a local server that withConfigServer starts and
 * points the config at, clearing lastUpdated so that the first call fetches. setUp writes old
 * values into every endpoint field, so each test can tell which fields a fetch replaced and which
 * it left alone. Each call goes through update, which turns the completion callback into a
 * blocking result.
 */
package com.jallaza

import com.jallaza.util.EndpointHelper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class EndpointHelperTest {
    @Before
    fun setUp() {
        EndpointHelper.apiUrl = "https://old-api.example"
        EndpointHelper.siteUrl = "https://old.example"
        EndpointHelper.csrfTokenName = "old"
        EndpointHelper.externalUrlList = arrayOf("https://old-external.example/")
        EndpointHelper.enable3rdPartyCookies = false
    }

    /**
     * The callback may run on another thread, so the queue hands its Boolean over; a poll that
     * waits past 10 seconds returns null, and !! turns that into a test failure.
     */
    private fun update(): Boolean {
        val result = LinkedBlockingQueue<Boolean>()
        EndpointHelper.updateEndpoints { result.put(it) }
        return result.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun readsEveryKeyOfTheConfigAndReplacesTheListWhole() = withConfigServer(MockResponse().setBody(CONFIG)) { server ->
        assertTrue(update())
        assertEquals("/partners/client.json", server.takeRequest().path)
        assertEquals("https://api.campus.example", EndpointHelper.apiUrl)
        assertEquals("https://campus.example", EndpointHelper.siteUrl)
        assertEquals("csrftoken", EndpointHelper.csrfTokenName)
        assertArrayEquals(arrayOf("https://store.example/", "https://maps.example/"), EndpointHelper.externalUrlList)
        assertTrue(EndpointHelper.enable3rdPartyCookies)
    }

    @Test
    fun aMissingKeyKeepsItsValue() = withConfigServer(MockResponse().setBody("""{"siteUrl": "https://campus.example"}""")) {
        assertTrue(update())
        assertEquals("https://campus.example", EndpointHelper.siteUrl)
        assertEquals("https://old-api.example", EndpointHelper.apiUrl)
        assertEquals("old", EndpointHelper.csrfTokenName)
        assertArrayEquals(arrayOf("https://old-external.example/"), EndpointHelper.externalUrlList)
    }

    @Test
    fun aCallWithinFiveMinutesOfAGoodOneIsSkipped() = withConfigServer(MockResponse().setBody(CONFIG)) { server ->
        assertTrue(update())
        // The second call finds a recent good fetch, so it reports false and sends no request, and
        // the server sees only one.
        assertFalse(update())
        assertEquals(1, server.requestCount)
    }

    @Test
    fun aFailedFetchReportsFalseAndTheNextCallFetchesAgain() = withConfigServer(MockResponse().setResponseCode(500),
        MockResponse().setBody("<html>Bad gateway</html>"), MockResponse().setBody(CONFIG)) { server ->
            assertFalse(update())
            assertFalse(update())
            assertEquals("https://old.example", EndpointHelper.siteUrl)
            assertTrue(update())
            server.shutdown()
            // With the server shut down, clearing lastUpdated makes the next call try a fetch
            // again, and the failed connection reports false.
            EndpointHelper.lastUpdated = 0
            assertFalse(update())
        }
}
