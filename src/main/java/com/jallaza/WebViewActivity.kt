/*
 * Decides where a URL requested inside a web view should open: it returns the URL so the current
 * view loads it, or returns null after handing it to another activity. Links with the custom
 * scheme are rewritten onto the site URL, and a browser fallback URL replaces the original; both
 * then pass through the method again. Prefixes in the external list and MIME types listed in
 * Constants.EXTERNAL_MIME_TYPES go to the system as a browsable intent. Any other URL is sorted by
 * host into "main" or "external" and opens in the matching web view activity. Every result depends
 * on the endpoint values EndpointHelper has loaded.
 */
package com.jallaza

import android.content.Intent
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AppCompatActivity
import com.jallaza.util.EndpointHelper
import java.net.URL

abstract class WebViewActivity : AppCompatActivity() {
    /**
     * source is "main" or "external"; the URL is returned only when its own classification equals
     * source.
     */
    fun handleRequest(url: String, source: String): String? {
        val uri = Uri.parse(url)
        val intent = Intent.parseUri(url, 0)
        // Clearing component and selector means startActivity resolves this intent only by its
        // action, data and categories, never by a component named inside the URL.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null

        if (uri.scheme == "comucroosemo") {
            val authority = uri.host

            val parameterSanitizer = UrlQuerySanitizer()
            parameterSanitizer.registerParameter("path", UrlQuerySanitizer.getAllButNulAndAngleBracketsLegal())
            parameterSanitizer.parseUrl(uri.toString())

            when (authority) {
                "go-to" -> parameterSanitizer.getValue("path")?.let {
                    return handleRequest(EndpointHelper.siteUrl + it, source)
                }
            }

            return handleRequest(EndpointHelper.siteUrl, source)
        }

        // The fallback URL is followed in place of the original and goes through every check
        // again.
        val fallbackUrl = intent.getStringExtra("browser_fallback_url")
        if (fallbackUrl != null) {
            return handleRequest(fallbackUrl, source)
        }

        if (EndpointHelper.externalUrlList.isNotEmpty()) {
            for (externalUrl in EndpointHelper.externalUrlList) {
                // A URL under siteUrl stays in the app even when it also matches an external
                // prefix.
                if (url.startsWith(externalUrl) && !url.startsWith(EndpointHelper.siteUrl)) {
                    startActivity(intent)
                    return null
                }
            }
        }

        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(url)
        // An extension with no known type becomes the text "null", which then only matters if the
        // external list contains it.
        val mimeType = if (fileExtension != null) "${MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(fileExtension)}" else "image/jpeg"

        if (Constants.EXTERNAL_MIME_TYPES.contains(mimeType)) {
            startActivity(intent)
            return null
        }

        val siteUrlHost = URL(EndpointHelper.siteUrl).host
        val apiUrlHost = URL(EndpointHelper.apiUrl).host
        val host = uri.host
        // Example: a host equal to the site or API host gives "main", so a call with source
        // "external" moves it to the main activity.
        val requestType = if (siteUrlHost == host || apiUrlHost == host) "main" else "external"

        if (requestType != source) {
            if (requestType == "main") {
                val mainIntent = Intent(this, MainWebViewActivity::class.java)

                // CLEAR_TOP reuses an existing main activity and closes the activities above it.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                mainIntent.putExtra("link", url)
                startActivity(mainIntent)
            } else {
                val externalIntent = Intent(this, ExternalWebViewActivity::class.java)

                externalIntent.putExtra("link", url)
                startActivity(externalIntent)
            }

            return null
        }

        return url
    }
}
