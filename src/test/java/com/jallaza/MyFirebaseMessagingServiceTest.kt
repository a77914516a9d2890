/*
 * Robolectric tests of MyFirebaseMessagingService. A new token must be stored and passed to an
 * open page. A message with a notification part must show one notification whose tap opens its
 * link, and a data-only message must show nothing. message builds the RemoteMessage straight from
 * a Bundle, and the shadow NotificationManager shows what was posted.
 */
package com.jallaza

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.jallaza.util.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
    private val notifications = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * The gcm.n. keys give the message a notification part; with a null title, only the link data
     * is set.
     */
    private fun message(title: String?, link: String) = RemoteMessage(Bundle().apply {
        putString("link", link)
        if (title != null) {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", title)
            putString("gcm.n.body", "Body of $title")
        }
    })

    @Test
    fun aNewTokenIsSavedAndReachesTheOpenPage() {
        val activity = launchMain().get()
        service.onNewToken("token-2")
        // The token reaches the page through the main looper, so the looper is drained before the
        // script is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("token-2", activity.getSharedPreferences("jallaza", 0).getString("push_token", null))
        assertEquals("window.fcmToken = 'token-2';", shadowOf(activity.webView).lastEvaluatedJavascript)
    }

    @Test
    fun aNotificationMessageIsShownAloneAndItsTapOpensTheLink() {
        service.onMessageReceived(message("Exam", "https://campus.example/exams"))
        service.onMessageReceived(message("Grades", "https://campus.example/grades"))
        // Two messages leave only one notification, showing the second, so each post replaces the
        // one before it.
        val shown = notifications.allNotifications.single()
        assertEquals(MyFirebaseMessagingService.DEFAULT_CHANNEL_ID, shown.channelId)
        assertEquals("Grades", shown.extras.getString("android.title"))
        assertEquals("Body of Grades", shown.extras.getString("android.text"))
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainWebViewActivity::class.java.name, tap.component!!.className)
        assertEquals("https://campus.example/grades", tap.getStringExtra("link"))
    }

    @Test
    fun aDataOnlyMessagePostsNothing() {
        service.onMessageReceived(message(null, "https://campus.example/exams"))
        assertEquals(0, notifications.size())
    }
}
