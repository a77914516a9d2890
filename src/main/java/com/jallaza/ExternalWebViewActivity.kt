/*
 * Shows an outside page, named by the "link" extra, in its own WebView. Each navigation goes
 * through the inherited handleRequest with the "external" tag. If the same URL comes back, the
 * WebView loads it itself; a different URL is loaded here instead, and null stops the load. Back
 * walks the page history and closes the activity once the history is empty.
 */
package com.jallaza

import android.net.Uri
import android.os.Bundle
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Shows a page outside the site: the "link" it was started with, and where that page navigates. */
class ExternalWebViewActivity : WebViewActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that the layout inflated next is drawn with
        // it.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        val webView: WebView = findViewById(R.id.mainWebView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // only pages of the host that this activity was opened for get the camera or microphone
                val linkHost = Uri.parse(intent.getStringExtra("link") ?: "").host
                if (linkHost != null && request.origin.host == linkHost) request.grant(request.resources) else request.deny()
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val current = request.url.toString()
                val url = handleRequest(current, "external")
                if (url == current) {
                    return false
                }
                url?.let { view.loadUrl(it) }
                return true
            }
        }
        intent.getStringExtra("link")?.let { webView.loadUrl(it) }
    }

    override fun onBackPressed() {
        val webView: WebView = findViewById(R.id.mainWebView)
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finish()
        }
    }
}
