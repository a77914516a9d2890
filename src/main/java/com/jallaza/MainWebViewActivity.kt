/*
 * Hosts the site's main page in a WebView and connects it to native device features. onCreate
 * loads endpoints on a worker thread and waits up to 30 seconds on a latch before it configures
 * cookies, settings and clients and loads EndpointHelper.siteUrl. The page talks back by writing
 * JSON with console.log, which onConsoleMessage decodes into ConsoleMessageData and dispatches as
 * share, download, downloadCancel, downloadOpen, qrscanner or auth requests; results go back to
 * the page through window.deviceMessage calls. fileDownloads is shared by the download enqueue
 * step, the cancel step and the completion receiver. Fields carry the pending file chooser
 * callback, the pending QR scanner URL and the last pause time between the system callbacks that
 * set and read them.
 */
package com.jallaza

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.jallaza.util.EndpointHelper
import com.jallaza.util.MyFirebaseMessagingService

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import kotlinx.serialization.json.Json

import org.json.JSONObject

class MainWebViewActivity : WebViewActivity() {
    /**
     * Seconds since the epoch at the last onPause, stored as an Int; zero means the activity has
     * not been paused yet, so onPostResume skips its reload check.
     */
    private var lastFocus: Int = 0
    /**
     * Filled by onShowFileChooser and answered in onActivityResult; it is set to null after each
     * answer so each callback gets at most one reply.
     */
    private var uploadMsgCallbackArray: ValueCallback<Array<Uri>>? = null
    /**
     * URL of a QR scanner request that is still waiting to launch; it is kept in a field because
     * the camera permission result can arrive later in onRequestPermissionsResult.
     */
    private var qrScannerUrl: String = ""
    /**
     * Request code that tells the camera permission result apart from filePermissionRequest (2).
     */
    private val cameraPermissionRequest = 1

    /**
     * Either asks for the camera permission and leaves qrScannerUrl pending for
     * onRequestPermissionsResult, or opens ExternalWebViewActivity at once with the URL in the
     * "link" extra.
     */
    private fun startQrScanner() {
        if (ContextCompat.checkSelfPermission(
                application, Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // permission not granted, request it
            requestPermissions(arrayOf(Manifest.permission.CAMERA), cameraPermissionRequest)
        } else {
            // permission granted, start the next activity
            val intent = Intent(this, ExternalWebViewActivity::class.java)
            intent.putExtra("link", qrScannerUrl)
            startActivity(intent)
            // Cleared once handed off, so the field only holds a request that is still waiting on
            // permission.
            qrScannerUrl = ""
        }
    }

    /**
     * True only for a non-null host that equals the host of siteUrl or apiUrl exactly; a subdomain
     * of either host does not match, and a null host is rejected before any parsing.
     */
    private fun isMainHost(host: String?) =
        host != null && (host == Uri.parse(EndpointHelper.siteUrl).host || host == Uri.parse(EndpointHelper.apiUrl).host)

    /**
     * Opens the URI in a Custom Tab outside the WebView; the "auth" console message uses it.
     */
    private fun startOAuth(uri: Uri) {
        val customIntent = CustomTabsIntent.Builder().build()
        customIntent.launchUrl(this, uri)
    }

    /**
     * Only the camera request code is acted on here, and every result still reaches super. When
     * the grant is denied, qrScannerUrl stays set.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == cameraPermissionRequest) {
            // grantResults can be empty when the request was interrupted, so the size check must
            // run before index 0 is read.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted, start the next activity
                val intent = Intent(this, ExternalWebViewActivity::class.java)
                intent.putExtra("link", qrScannerUrl)
                startActivity(intent)
                qrScannerUrl = ""
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Hands the latch and the attempt count to LoadEndpointsCallback and starts
     * EndpointHelper.updateEndpoints; onCreate calls this from a worker thread while the main
     * thread waits on the same latch.
     */
    internal fun loadEndpoints(latch: CountDownLatch, attempts: Int) {
        val loadEndpointsCallback = LoadEndpointsCallback(attempts, latch, this)
        EndpointHelper.updateEndpoints(loadEndpointsCallback)
    }
    /**
     * Request code for the storage permission requests made in onCreate and on download messages.
     */
    private val filePermissionRequest = 2
    /**
     * Maps DownloadManager ids to the URL path of each active download. The download handler
     * checks containsValue on it to refuse a second download of the same path, and entries are
     * removed on completion or cancel. A receiver registered without a handler runs onReceive on
     * the main thread, so this map is only touched from the main thread.
     */
    private val fileDownloads = HashMap<Long,String>()
    /**
     * Registered in onCreate and unregistered in onDestroy; it reports each finished download back
     * to the page.
     */
    private val onDownloadComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                // A missing extra gives -1, which matches no row, so moveToFirst fails, nothing is
                // sent, and the later remove(-1) has no effect.
                val referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                val query = DownloadManager.Query()
                query.setFilterById(referenceId)
                val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                val cursor = manager.query(query)
                if (cursor.moveToFirst()) {
                    // Any status other than successful, such as a failed download, takes the
                    // downloadFailed branch.
                    if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                        val pathIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                        val filepath = cursor.getString(pathIndex)
                        val uri = Uri.parse(filepath)
                        val webView: WebView = findViewById(R.id.mainWebView)
                        // The page gets the download id as both key and filepath, and the local
                        // file's last path segment as filename; JSONObject.quote turns the name
                        // into a valid JS string literal.
                        webView.evaluateJavascript("window.deviceMessage('downloadComplete', { key: '$referenceId', filename: ${JSONObject.quote(uri.lastPathSegment)}, filepath: '$referenceId' })", null)
                    } else {
                        android.util.Log.d(TAG, "File Download Failed")
                        // On failure the name comes from the original path saved in fileDownloads,
                        // with an empty string used when the id is not tracked.
                        val uri = Uri.parse(fileDownloads[referenceId] ?: "")
                        val webView: WebView = findViewById(R.id.mainWebView)
                        webView.evaluateJavascript("window.deviceMessage('downloadFailed', { key: '$referenceId', filename: ${JSONObject.quote(uri.lastPathSegment)} })", null)
                    }
                }
                // The cursor is closed and the id dropped whatever the status, so the same path
                // can be downloaded again afterwards.
                cursor.close()
                fileDownloads.remove(referenceId)
            }
        }
    }

    /**
     * setTheme must come before setContentView so the inflated layout uses the theme. The receiver
     * is registered before the blocking wait, so the unregister in onDestroy always has a match,
     * even when a timeout finishes the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        setContentView(R.layout.activity_web_view)
        super.onCreate(savedInstanceState)
        WebView.setWebContentsDebuggingEnabled(true)

        // load endpoints
        val latch = CountDownLatch(1)
        // Eight attempts are passed to the callback on the worker thread. The main thread then
        // blocks for up to 30 seconds; if the latch is not counted down by then, the activity
        // finishes and returns before any WebView setup, so every later step runs only after that
        // wait succeeds.
        val totalAttempts = 8
        thread {
            loadEndpoints(latch, totalAttempts)
        }
        // block for up to 30 seconds, then close the activity
        if (!latch.await(30L, TimeUnit.SECONDS)) { finish(); return }

        // enable cookies
        CookieManager.setAcceptFileSchemeCookies(true)
        // Cookies are accepted in general, and the third-party cookie flag for this WebView comes
        // from EndpointHelper.enable3rdPartyCookies, which is read only after the endpoint wait.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.acceptCookie()
        CookieManager.getInstance().setAcceptThirdPartyCookies(findViewById(R.id.mainWebView), EndpointHelper.enable3rdPartyCookies)

        val webSettings: WebSettings = findViewById<WebView>(R.id.mainWebView).settings
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT

        webSettings.loadsImagesAutomatically = true
        // JavaScript must be on for the evaluateJavascript injections and for the console.log
        // message channel that onConsoleMessage reads.
        webSettings.javaScriptEnabled = true
        webSettings.allowContentAccess = true
        webSettings.domStorageEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.allowFileAccess = true
        // File URLs may load but cannot read other file URLs or other origins from script.
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowUniversalAccessFromFileURLs = false
        findViewById<WebView>(R.id.mainWebView).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        findViewById<WebView>(R.id.mainWebView).scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        findViewById<WebView>(R.id.mainWebView).overScrollMode = WebView.OVER_SCROLL_IF_CONTENT_SCROLLS

        // A back key-down is routed to onBackPressed and consumed. Other keys, and the back
        // key-up, return false so the WebView handles them.
        findViewById<WebView>(R.id.mainWebView).setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    onBackPressed()
                    return@setOnKeyListener true
                }
            }
        }
            false
        }


        // Clients are set before the first loadUrl, so the first page already gets the URL
        // filtering and the script injection in onPageStarted.
        setWebViewClients()

        // request file permission once
        if (ContextCompat.checkSelfPermission(
                application, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // permission not granted, request it
            val pref = application.getSharedPreferences("jallaza", MODE_PRIVATE)
            // The preference flag makes onCreate show the storage prompt at most once, even if it
            // is denied; download messages still request the permission on their own.
            if (!pref.getBoolean("is_file_permission_requested", false)) {
                // request permission
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), filePermissionRequest
                )
                // set flag in shared preferences
                pref.edit().putBoolean("is_file_permission_requested", true).apply()
            }
        }

        // The first page load; EndpointHelper.siteUrl has been loaded by the time execution gets
        // here.
        findViewById<WebView>(R.id.mainWebView).loadUrl(EndpointHelper.siteUrl)

        // Each new token value observed while this activity is started is written to
        // window.fcmToken in the current page; onPageStarted sets it again from the "push_token"
        // preference for every new page.
        MyFirebaseMessagingService.pushNotificationToken.observe(this) { pushNotificationToken ->
            val js = String.format("window.fcmToken = '%s';", pushNotificationToken)
            findViewById<WebView>(R.id.mainWebView).evaluateJavascript(js) { response ->
                android.util.Log.d(TAG, response)
            }
        }


    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        var uri: Uri? = null
        intent?.getStringExtra("link")?.let { if (it != "") { uri = Uri.parse(it) } }
        // The intent's data URI is assigned after the "link" extra, so it wins when both are
        // present; for example, link "a" with data "b" gives handleRequest("b"). An empty link is
        // ignored, and a null result from handleRequest loads nothing.
        intent?.data?.let { uri = it }
        uri?.let {
            val newUrl = handleRequest(it.toString(), "main")
            newUrl?.let { findViewById<WebView>(R.id.mainWebView).loadUrl(it) }
        }
    }

    /**
     * Pairs with the registerReceiver call at the start of onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(onDownloadComplete)
    }

    /**
     * Expects opts[0] to be an Activity and opts[1] the text to share; the caller also passes
     * "share" as a third value, which is not read. It opens a chooser for sending the text as
     * text/plain, with a view intent for the same URI offered as an extra initial choice.
     */
    class ShareFromFile : AsyncTask<Any, Unit, Unit>() {
        override fun doInBackground(vararg opts: Any?) {
            val activity = opts[0] as Activity
            val shareText = opts[1] as String

            val viewIntent = Intent()
            viewIntent.action = Intent.ACTION_VIEW
            viewIntent.data = Uri.parse(shareText)
            // Compares against the four-letter text "null", not a Kotlin null; for that text no
            // chooser is shown.
            if (shareText != "null") {
                val sharingIntent = Intent()
                sharingIntent.action = Intent.ACTION_SEND
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                sharingIntent.type = "text/plain"

                val intent = Intent.createChooser(sharingIntent, null)
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(viewIntent))
                activity.startActivity(intent)
            }
        }
    }

    private fun setWebViewClients() {
        findViewById<WebView>(R.id.mainWebView).webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                uploadMsgCallbackArray = filePathCallback
                val intent = Intent(Intent.ACTION_CHOOSER)
                intent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                // Any MIME type is accepted through GET_CONTENT despite the chooser title, and
                // onActivityResult reads only one URI from the result.
                contentSelectionIntent.type = "*/*"
                intent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                startActivityForResult(intent, FILE_CHOOSER_CODE)
                // Returning true tells the WebView that the stored callback will be answered;
                // onActivityResult answers it when FILE_CHOOSER_CODE (1001) comes back.
                return true
            }

            // When WebView has no default poster, a blank 50x50 ARGB_8888 bitmap is returned in
            // its place.
            override fun getDefaultVideoPoster(): Bitmap? {
                if (super.getDefaultVideoPoster() == null) {
                    return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
                }
                return super.getDefaultVideoPoster()
            }

            // Every requested resource is granted to origins whose host passes isMainHost; all
            // other origins are denied.
            override fun onPermissionRequest(request: PermissionRequest) {
                // only the site's own pages get the camera or microphone
                if (isMainHost(request.origin.host)) request.grant(request.resources) else request.deny()
            }

            // The console is the message channel from the page: the injected sendMessage logs
            // JSON.stringify of any message that has url, type and version. Every path ends by
            // returning super's result.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                android.util.Log.w(
                    TAG, String.format(
                        "Console message fired, logged: %s", consoleMessage!!.message()
                    )
                )
                // The text "undefined" is skipped before any host checks or parsing.
                if (consoleMessage.message() == "undefined") {
                    return super.onConsoleMessage(consoleMessage)
                }
                // messages count only on a site page, and not from a script of another host in it
                val sourceHost = Uri.parse(consoleMessage.sourceId()).host
                // Two checks must pass. The WebView's current page must be on a main host (a null
                // url gives an empty string and a null host, which fails). A source script whose
                // host is known must also be on a main host, while a source with no host passes.
                // For example, a third-party script on a site page is ignored.
                if (!isMainHost(Uri.parse(findViewById<WebView>(R.id.mainWebView).url ?: "").host) ||
                    sourceHost != null && !isMainHost(sourceHost)) {
                    return super.onConsoleMessage(consoleMessage)
                }
                // Decoding throws on any text that is not the expected JSON; the catch below
                // swallows the error, so ordinary console logs fall through.
                try {
                    // this will fail if the message is not in the format expected
                    val data = Json.decodeFromString(ConsoleMessageData.serializer(), consoleMessage.message())
                    // The types are checked with separate ifs on one string, so a message matches
                    // at most one branch.
                    if (data.type == "share") {
                        ShareFromFile().execute(this@MainWebViewActivity, data.url, "share")
                    }
                    if (data.type == "download") {
                        val uri = Uri.parse(data.url)
                        val filename = uri.lastPathSegment
                        val filepath = uri.path!!
                        // Without storage permission, the permission is requested and the page is
                        // told at once that the download failed with key -1; the page must send
                        // the request again after the grant.
                        if (ContextCompat.checkSelfPermission(
                                this@MainWebViewActivity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // permission not granted, request it
                            requestPermissions(
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                filePermissionRequest
                            )
                            val webView: WebView = findViewById(R.id.mainWebView)
                            webView.evaluateJavascript("window.deviceMessage('downloadFailed', { key: '-1', filename: ${JSONObject.quote(filename)} })", null)
                            return super.onConsoleMessage(consoleMessage)
                        }
                        // Duplicates are detected by URL path only, so "/files/a.pdf" from two
                        // different hosts counts as the same download while the first entry is
                        // still in the map.
                        if (fileDownloads.containsValue(filepath)) {
                            // don't trigger a download more than once
                            return super.onConsoleMessage(consoleMessage)
                        }

                        val request = DownloadManager.Request(
                            uri
                        )
                        // Saved in the public Downloads directory under the URL's last path
                        // segment.
                        request.setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS,
                            filename
                        )
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                        val manager =
                            getSystemService(DOWNLOAD_SERVICE) as DownloadManager


                        // The id returned by enqueue is the key sent in downloadBegin. The page
                        // sends it back later in data.data for downloadCancel and downloadOpen,
                        // and the receiver uses it to report completion.
                        val downloadEntry = manager.enqueue(request)
                        val webView: WebView = findViewById(R.id.mainWebView)
                        webView.evaluateJavascript("window.deviceMessage('downloadBegin', { key: '$downloadEntry', filename: ${JSONObject.quote(filename)} })", null)
                        fileDownloads[downloadEntry] = filepath
                    }
                    if (data.type == "downloadCancel") {
                        // A data value that is not numeric throws NumberFormatException, which the
                        // catch below swallows, so the message does nothing.
                        val downloadEntry = data.data.toLong()
                        val manager =
                            getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                        manager.remove(downloadEntry)
                        fileDownloads.remove(downloadEntry)
                    }
                    if (data.type == "downloadOpen") {
                        val downloadEntry = data.data.toLong()
                        val manager =
                            getSystemService(DOWNLOAD_SERVICE) as DownloadManager

                        val downloadUri = manager.getUriForDownloadedFile(downloadEntry)
                        val downloadUriType = manager.getMimeTypeForDownloadedFile(downloadEntry)
                        val fileViewIntent = Intent(Intent.ACTION_VIEW)
                        fileViewIntent.setDataAndType(downloadUri, downloadUriType)
                        fileViewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        startActivity(fileViewIntent)

                    }
                    // The URL is stored before startQrScanner because the permission flow may
                    // finish it later in onRequestPermissionsResult.
                    if (data.type == "qrscanner") {
                        qrScannerUrl = data.url
                        startQrScanner()
                    }
                    if (data.type == "auth") {
                        startOAuth(Uri.parse(data.url))
                    }
                } catch (ignored: java.lang.Exception) {
                } catch (ignored: NoSuchMethodError) {
                }
                // NoSuchMethodError is an Error rather than an Exception, so it needs its own
                // catch; either way the message is handed on to super.
                return super.onConsoleMessage(consoleMessage)
            }
        }

        findViewById<WebView>(R.id.mainWebView).webViewClient = object : WebViewClient() {
            // handleRequest with mode "main" decides what happens to each navigation. When its
            // result differs from the requested URL, the original load is cancelled and the result
            // is loaded instead; a null result also differs, so the load is just cancelled.
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                val current = request.url.toString()
                val url = handleRequest(request.url.toString(), "main")
                if (current != url) {
                    // if the url would have been handled differently from in-app,
                    // load the returned new url and cancel the load of the original
                    url?.let {
                        findViewById<WebView>(R.id.mainWebView).loadUrl(it)
                    }
                    return true
                } else {
                    return super.shouldOverrideUrlLoading(view, request)
                }
            }

            // Runs at every page start, because each new document begins without
            // window.campusDevice, window.appMessage and window.fcmToken.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // provide device info to the page
                val pref = application.getSharedPreferences("jallaza", MODE_PRIVATE)
                // The three %s slots are filled in order with the custom scheme, the bundle id and
                // the stored push token, which defaults to an empty string.
                val js = String.format(
                    """window.campusDevice = (function(){ 
    return {
        deviceCapabilities: [
            'camera',
            'telephone',
            'inlineCamera',
            'nativeFileUploading',
            'nativeDownload',
            'nativeShare',
            'qrScanner',
            'touch'
        ],
        hasCapability: function(cap) {
            // TODO add permission checking if necessary?
            return this.deviceCapabilities.includes(cap)
        },
        sendMessage: function(message) {
            try {
                if (message.url && message.type && message.version) {
                    console.log(JSON.stringify(message))
                }
            } catch (e) {
                return false
            }
            return true
        },
        getCustomScheme: function() { 
            return "%s"
        },
        getBundleId: function() {
            return "%s"
        },
        getFcmToken: function() {
            return window.fcmToken;
        }
    }
})()
window.appMessage = window.campusDevice.sendMessage
window.fcmToken = "%s"""",
                    "comucroosemo",
                    "com.jallaza.semo",
                    pref.getString("push_token", "")
                )
                // Two scripts are injected: first the device object, then pull-to-refresh
                // listeners. touchstart marks the gesture ineligible outside #mainContent, inside
                // a scrolled container, or when window.scrollY is over 10. The first touchmove
                // accepts only a mostly vertical downward drag. Moving up lowers the start point,
                // and the overlay darkens by drag divided by a quarter of the window height.
                // Example: with innerHeight 800 the threshold is 200, so a 100 px drag gives alpha
                // 0.5 and a 250 px drag reloads on touchend.
                view.evaluateJavascript(js) { response ->
                    android.util.Log.d(TAG, response)
                }
                // initialize ptr listeners
                view.evaluateJavascript("""
                    function isScrollableContainer(target) {
                        if (target.scrollHeight > target.clientHeight && target.scrollTop > 0 || target.classList.contains("long-pressed")) {
                            return true
                        }
                        if (!target.parentNode.parentNode) {
                            return false
                        }
                        return isScrollableContainer(target.parentNode)
                    }
                    
                    var ptrIsRefreshScroll = false;
                    var ptrCheckedRefreshScroll = false;
                    var ptrTarget = undefined;
                    var ptrStartX = undefined;
                    var ptrStartY = undefined;
                    var ptrOverscrolled = false;
                    
                    if (document.body) {
                        document.body.addEventListener('touchstart', function(e) {
                            if (!document.querySelector('.coverOverlay')) {
                                var elem = document.createElement('div');
                                elem.classList.add('coverOverlay')
                                elem.setAttribute('style', 'background: rgba(0,0,0,0);width:100vw;height: 100vh;position: fixed;display: block;pointer-events: none;z-index:1100');
                                try {
                                    document.querySelector('#allContent').prepend(elem);
                                } catch (err) {
                                    // very likely the content didn't exist yet
                                }
                            }
        
                            ptrIsRefreshScroll = false;
                            ptrCheckedRefreshScroll = false;
                            ptrTarget = e.touches[0].target;
                            ptrStartX = e.touches[0].pageX;
                            ptrStartY = e.touches[0].pageY;
                            ptrOverscrolled = false;
                
                            let main = document.getElementById("mainContent");
                            if (!main || !main.contains(ptrTarget) || isScrollableContainer(ptrTarget) || window.scrollY > 10) {
                                ptrIsRefreshScroll = false;
                                ptrCheckedRefreshScroll = true;
                            }
                        }, {passive: true});
                                
                        document.body.addEventListener('touchmove', function(e) {
                            var x = e.touches[0].pageX;
                            var y = e.touches[0].pageY;
                            if (!ptrCheckedRefreshScroll) {
                                ptrIsRefreshScroll = y - ptrStartY > 0 && Math.abs(y - ptrStartY) > Math.abs(x - ptrStartX) && !isScrollableContainer(ptrTarget);
                                ptrCheckedRefreshScroll = true;
                            }
                            if (ptrIsRefreshScroll) {
                                e.preventDefault();
                                e.stopPropagation();
                
                                ptrStartY = Math.min(ptrStartY, y);
        
                                var scrollAmount = Math.max(0, y - ptrStartY);
                                if (scrollAmount > 10) {
                                    var scrollAmount = scrollAmount;
                                    var blur = scrollAmount / (window.innerHeight / 4);
                                    try {
                                        document.querySelector('.coverOverlay').style.background = "rgba(0,0,0,"+ blur + ")";
                                    } catch (e) {}
                                } else {
                                    try {
                                        document.querySelector('.coverOverlay').style.background = "rgba(0,0,0,0)";
                                    } catch (e) {}
                                }
                          
                                if (scrollAmount > window.innerHeight / 4) {
                                    ptrOverscrolled = true;
                                } else {
                                    ptrOverscrolled = false;
                                }
                            }
                        }, {passive: false});
                                    
                        document.body.addEventListener('touchend', function(e) {
                            if (ptrOverscrolled) {
                                window.location.reload();
                            } else {
                                try {
                                    document.querySelector('.coverOverlay').style.background = "rgba(0,0,0,0)";
                                } catch (e) {}
                            }
                        }, {passive: true});
                    }
                """) { response ->
                    android.util.Log.d(TAG, "Received message from JS: $response")
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Cookies are flushed to persistent storage whenever the activity leaves the foreground.
        CookieManager.getInstance().flush()
        // Whole seconds are enough for the five-minute comparison in onPostResume.
        lastFocus = (System.currentTimeMillis() / 1000).toInt()
    }

    override fun onPostResume() {
        super.onPostResume()
        val secondsSinceCheckpoint = (System.currentTimeMillis() / 1000).toInt() - lastFocus
        // The page reloads only after a recorded pause and a gap above 300 seconds. Example:
        // paused at 1000 and resumed at 1301 gives 301, which reloads; resumed at 1300 gives
        // exactly 300, which does not.
        if (lastFocus > 0 && secondsSinceCheckpoint > 5*60) {
            // if we've waited more than 5 minutes, reload the page
            findViewById<WebView>(R.id.mainWebView).reload()
        }
    }

    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.mainWebView).canGoBack()) {
            val currentIndex = findViewById<WebView>(R.id.mainWebView).copyBackForwardList().currentIndex
            // When the previous history entry is about:blank, the press does nothing at all: it
            // neither goes back nor finishes.
            if (findViewById<WebView>(R.id.mainWebView).copyBackForwardList().getItemAtIndex(currentIndex - 1).url != "about:blank") {
                // webviews within the app have a blank page entry in the web history
                findViewById<WebView>(R.id.mainWebView).goBack()
            }
        } else {
            // With no history to go back to, back closes the activity.
            finish()
        }
    }

    /**
     * Answers the stored file chooser callback once: with the chosen URI when the result is OK and
     * has data, and with null otherwise, which tells the WebView the selection was cancelled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_CODE) {
            if (RESULT_OK == resultCode) {
                val uri = data?.dataString
                if (uri != null) {
                    try {
                        val parsedUri = Uri.parse(uri)
                        // The callback is cleared only after onReceiveValue returns; if an
                        // exception is thrown, it stays stored.
                        uploadMsgCallbackArray?.onReceiveValue(arrayOf(parsedUri))
                        uploadMsgCallbackArray = null
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                } else {
                    uploadMsgCallbackArray?.onReceiveValue(null)
                    uploadMsgCallbackArray = null
                }
            } else {
                uploadMsgCallbackArray?.onReceiveValue(null)
                uploadMsgCallbackArray = null
            }
        }
    }

    /**
     * TAG labels every log line from this activity; FILE_CHOOSER_CODE links startActivityForResult
     * in onShowFileChooser to onActivityResult.
     */
    companion object {
        const val TAG = "host_web_view"
        private const val FILE_CHOOSER_CODE = 1001
    }
}
