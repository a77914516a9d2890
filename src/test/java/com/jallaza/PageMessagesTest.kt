/*
 * Robolectric tests of what MainWebViewActivity does with its page's messages and with its chrome
 * client's callbacks. These cover share, download with its cancel, open and finish, the QR
 * scanner, auth, camera grants and file input. A message arrives as a console line carrying the
 * JSON of ConsoleMessageData, which send builds and feeds to onConsoleMessage. The activity
 * answers the page by running window.deviceMessage scripts, read back through lastScript. Its
 * Android side shows in the shadow DownloadManager and in the activities it starts.
 */
package com.jallaza

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.concurrent.Executor
import android.os.Environment
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class PageMessagesTest {
    private val report = "https://campus.example/files/report.pdf"

    /** Hands the page's console line to the WebView's chrome client, as the WebView does. */
    private fun MainWebViewActivity.send(type: String, url: String, data: String = "", source: String = "",
                                         message: String = """{"type":"$type","url":"$url","version":1,"data":"$data"}""") {
        shadowOf(webView).webChromeClient.onConsoleMessage(ConsoleMessage(message, source, 0, ConsoleMessage.MessageLevel.LOG))
    }

    private fun MainWebViewActivity.lastScript() = shadowOf(webView).lastEvaluatedJavascript

    private fun MainWebViewActivity.downloads() = shadowOf(getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    /** Sends a download message and returns the key that the page was told. */
    private fun MainWebViewActivity.download(url: String): Long {
        send("download", url)
        // The key comes from the downloadBegin script: for key: '7' the captured group is 7.
        return Regex("downloadBegin', \\{ key: '(\\d+)'").find(lastScript())!!.groupValues[1].toLong()
    }

    private fun withStorage(): MainWebViewActivity {
        // Storage is granted before launch, so download messages find the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return launchMain().get()
    }

    @Test
    fun shareStartsAChooserWithTheTextAndAViewIntent() {
        // AsyncTask work then runs on the calling thread, so the chooser has been started before
        // the next line looks for it.
        ShadowPausedAsyncTask.overrideExecutor(Executor(Runnable::run))
        val activity = launchMain().get()
        activity.send("share", "https://campus.example/events/1")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://campus.example/events/1", send.getStringExtra(Intent.EXTRA_TEXT))
        // The chooser also offers one ACTION_VIEW intent for the same URL.
        val view = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(Uri.parse("https://campus.example/events/1"), view.data)
    }

    @Test
    fun downloadSavesToDownloadsOnceAndTellsThePageItsKey() {
        val activity = withStorage()
        val key = activity.download(report)
        assertEquals("window.deviceMessage('downloadBegin', { key: '$key', filename: \"report.pdf\" })", activity.lastScript())
        // A second message for the same URL enqueues nothing more, so the count stays at 1.
        activity.send("download", report)
        assertEquals(1, activity.downloads().requestCount)
        val request = shadowOf(activity.downloads().getRequest(key))
        assertEquals(Uri.parse(report), request.uri)
        // The file name is the URL's last segment, saved under the public Downloads directory.
        assertTrue(request.destination.toString().endsWith("/${Environment.DIRECTORY_DOWNLOADS}/report.pdf"))
    }

    @Test
    fun downloadWithoutStoragePermissionAsksForItAndFails() {
        // Marking the permission as already asked keeps the start from asking, so the request seen
        // below comes from the download message.
        RuntimeEnvironment.getApplication().getSharedPreferences("jallaza", 0).edit()
            .putBoolean("is_file_permission_requested", true).commit()
        val activity = launchMain().get()
        activity.send("download", report)
        assertEquals(0, activity.downloads().requestCount)
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // With no download made, the page is told key -1 along with the file name taken from the
        // URL.
        assertEquals("window.deviceMessage('downloadFailed', { key: '-1', filename: \"report.pdf\" })", activity.lastScript())
    }

    @Test
    fun finishedDownloadTellsThePageCompleteOrFailed() {
        val activity = withStorage()
        // finish sets the download's status and sends the completion broadcast with its key. It
        // then lets the main looper deliver the broadcast to the activity's receiver and returns
        // the script the page got.
        val finish = { key: Long, status: Int ->
            shadowOf(activity.downloads().getRequest(key)).status = status
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, key))
            shadowOf(Looper.getMainLooper()).idle()
            activity.lastScript()
        }
        val done = activity.download(report)
        // A successful download reports its key again as filepath.
        assertEquals("window.deviceMessage('downloadComplete', { key: '$done', filename: \"report.pdf\", filepath: '$done' })",
            finish(done, DownloadManager.STATUS_SUCCESSFUL))
        val failed = activity.download("https://campus.example/files/notes.docx")
        assertEquals("window.deviceMessage('downloadFailed', { key: '$failed', filename: \"notes.docx\" })",
            finish(failed, DownloadManager.STATUS_FAILED))
        // one that this activity didn't start, as after a restart
        val earlier = (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(DownloadManager.Request(Uri.parse(report)))
        // An id the activity has no record of is reported with an empty file name.
        assertEquals("window.deviceMessage('downloadFailed', { key: '$earlier', filename: \"\" })",
            finish(earlier, DownloadManager.STATUS_FAILED))
    }

    @Test
    fun downloadCancelRemovesTheDownload() {
        val activity = withStorage()
        // The key goes in the message's data field as a string, and the cancel leaves no request
        // behind.
        activity.send("downloadCancel", report, activity.download(report).toString())
        assertEquals(0, activity.downloads().requestCount)
    }

    /** Robolectric's DownloadManager keeps no MIME type: this one answers with the type of the file's extension. */
    @Implements(DownloadManager::class)
    class DownloadManagerWithMimeTypes : ShadowDownloadManager() {
        /**
         * For report.pdf, the extension pdf gives application/pdf.
         */
        @Implementation
        protected fun getMimeTypeForDownloadedFile(id: Long): String? = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(shadowOf(getRequest(id)).uri.toString()))
    }

    @Test
    @Config(shadows = [DownloadManagerWithMimeTypes::class])
    fun downloadOpenShowsTheFileInAViewer() {
        val activity = withStorage()
        val key = activity.download(report)
        shadowOf(activity.downloads().getRequest(key)).status = DownloadManager.STATUS_SUCCESSFUL
        activity.send("downloadOpen", report, key.toString())
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The viewer gets a content URI built from the key, the file's MIME type and permission to
        // read it.
        assertEquals(Uri.parse("content://downloads/all_downloads/$key"), view.data)
        assertEquals("application/pdf", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun qrScannerOpensTheUrlOnceTheCameraIsAllowed() {
        val url = "https://scan.campus.example/"
        val activity = launchMain().get()
        activity.send("qrscanner", url)
        // Without the camera permission, the scanner is not opened; the permission is asked for
        // first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(activity).clearNextStartedActivities()
        assertNull(shadowOf(activity).nextStartedActivity)
        // A result of 0 (PERMISSION_GRANTED) for the camera under request code 1 lets the pending
        // URL open in ExternalWebViewActivity.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(ExternalWebViewActivity::class.java.name, external.component!!.className)
        assertEquals(url, external.getStringExtra("link"))

        // With the camera permission already held, the scanner opens at once without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity.send("qrscanner", url)
        assertEquals(url, shadowOf(activity).nextStartedActivity.getStringExtra("link"))
    }

    /** A camera request from [origin] to [activity]'s page: the resources granted, or null when denied. */
    private fun cameraRequest(activity: Activity, origin: String): Array<String>? {
        // granted stays null unless grant is called, so a denial reads as null.
        var granted: Array<String>? = null
        shadowOf(activity.webView).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })
        return granted
    }

    @Test
    fun cameraRequestsAreGrantedToTheShownSiteAlone() {
        val main = launchMain().get()
        // The main activity grants only its site's host, and the scanner grants only the host of
        // its link.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), cameraRequest(main, "https://campus.example"))
        assertNull(cameraRequest(main, "https://ads.example"))
        val scanner = Robolectric.buildActivity(ExternalWebViewActivity::class.java,
            Intent(main, ExternalWebViewActivity::class.java).putExtra("link", "https://scan.example/")).setup().get()
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), cameraRequest(scanner, "https://scan.example"))
        assertNull(cameraRequest(scanner, "https://ads.example"))
    }

    @Test
    fun authOpensTheUrlInACustomTab() {
        val activity = launchMain().get()
        activity.send("auth", "https://login.example/authorize")
        // The custom tab shows up as an ACTION_VIEW start for the URL.
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals(Uri.parse("https://login.example/authorize"), tab.data)
    }

    @Test
    fun aMessageThatIsNotJsonOrNotFromTheSiteChangesNothing() {
        val activity = withStorage()
        // Each of three messages must leave the page's last script, the downloads and the started
        // activities as they were. The first is not JSON, the second comes from a source on
        // another host, and the third is sent after the WebView moved to another host.
        val before = activity.lastScript()
        activity.send("download", report, message = "download $report")
        activity.send("download", report, source = "https://ads.example/frame.js")
        activity.webView.loadUrl("https://login.example/sso")
        activity.send("download", report)
        assertEquals(before, activity.lastScript())
        assertEquals(0, activity.downloads().requestCount)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun fileInputOpensAChooserAndThePickedFileOrNoneGoesBackToThePage() {
        val activity = launchMain().get()
        val answers = mutableListOf<List<Uri>?>()
        // choose opens the file chooser with a callback that records the list it is given. It
        // checks that the chooser wraps ACTION_GET_CONTENT and returns the given result to the
        // activity.
        val choose = { resultCode: Int, result: Intent? ->
            shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, ValueCallback { answers += it?.toList() }, null)
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
            shadowOf(activity).receiveResult(chooser.intent, resultCode, result)
        }
        val file = Uri.parse("content://media/external/images/1")
        choose(Activity.RESULT_OK, Intent().setData(file))
        choose(Activity.RESULT_CANCELED, null)
        choose(Activity.RESULT_OK, Intent())
        // A picked file comes back as a one-item list; a cancel and an OK result without data both
        // give null.
        assertEquals(listOf(listOf(file), null, null), answers)
    }
}
