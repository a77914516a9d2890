/*
 * Keeps the endpoint configuration in companion-object fields shared by the whole process and
 * refreshes them from a JSON file fetched with OkHttp. updateEndpoints skips the network within
 * five minutes of the last successful load; otherwise it enqueues an asynchronous request. When
 * the request succeeds, each field present in the JSON replaces its current value, and missing
 * keys keep the old value. The handler gets true only after such an update, and it runs on
 * OkHttp's callback thread instead of the main thread.
 */
package com.jallaza.util

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class EndpointHelper {
    companion object {
        /**
         * Stays zero until the first success, so the first call always fetches.
         */
        var lastUpdated: Long = 0

        val configUrl: String
            get() = String.format("%s%s.json", System.getProperty("jallaza.configBase", "https://config.example/partners/"), "client")
        var apiUrl: String = ""
        var siteUrl: String = ""
        var csrfTokenName: String = ""
        var externalUrlList: Array<String> = emptyArray()
        var enable3rdPartyCookies: Boolean = false

        /**
         * Reloads the endpoint configuration unless it was updated within the last five minutes
         * and calls the [completionHandler] with the result.
         */
        fun updateEndpoints(completionHandler: (Boolean) -> Unit = {}) {
            // 5 * 60 * 1000 = 300000 ms.
            if (System.currentTimeMillis() - lastUpdated < 5 * 60 * 1000) {
                completionHandler(false)

                return
            }

            val client = OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).build()
            val request = Request.Builder().url(configUrl).build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    completionHandler(false)
                }

                override fun onResponse(call: Call, response: Response) {
                    val body = response.body?.string()
                    // On failure lastUpdated is left as it is, so the next call retries at once.
                    if (!response.isSuccessful || body == null) {
                        completionHandler(false)
                        return
                    }

                    val json = try { JSONObject(body) } catch (e: JSONException) { completionHandler(false); return }
                    apiUrl = json.optString("apiUrl", apiUrl)
                    siteUrl = json.optString("siteUrl", siteUrl)
                    csrfTokenName = json.optString("csrfTokenName", csrfTokenName)
                    // The whole list is replaced; an absent key keeps the previous list.
                    json.optJSONArray("externalUrlList")?.let { list ->
                        externalUrlList = Array(list.length()) { list.getString(it) }
                    }
                    enable3rdPartyCookies = json.optBoolean("enable3rdPartyCookies", enable3rdPartyCookies)
                    // Set only after parsing succeeds, so the five-minute throttle starts only
                    // after good data.
                    lastUpdated = System.currentTimeMillis()

                    completionHandler(true)
                }
            })
        }
    }
}
