/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. When a message carries a
 * notification payload, it is shown as a system notification. Tapping it opens MainWebViewActivity
 * with the message's "link" data entry, or an empty string, as the "link" extra. A new token is
 * saved under "push_token" in the private "jallaza" preferences and posted to
 * pushNotificationToken for observers. Before posting a notification, the service clears every
 * notification the app is showing, so only the newest stays visible.
 */
package com.jallaza.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.MutableLiveData
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jallaza.MainWebViewActivity
import com.jallaza.R

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * A data-only message, with no notification payload, is logged and shows nothing.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.w(TAG, "RUNNING MESSAGE IN BACKGROUND: ${remoteMessage.data}")

        // Check if message contains a link to be clicked on notification receive.
        val link = remoteMessage.data["link"] ?: ""

        remoteMessage.notification?.let {
            sendNotification(it, link)
            Log.d(TAG, "Message Notification Body: ${it.body}")
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token")

        val sharedPreferences = application.getSharedPreferences("jallaza", MODE_PRIVATE)
        sharedPreferences.edit().putString("push_token", token).apply()
        // postValue is used because LiveData delivers it on the main thread even when this runs on
        // a background thread.
        pushNotificationToken.postValue(token)
    }

    private fun sendNotification(
        notification: RemoteMessage.Notification,
        link: String
    ) {
        val intent = Intent(this, MainWebViewActivity::class.java)

        intent.putExtra("link", link)
        // CLEAR_TOP reuses a running main activity and closes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // FLAG_IMMUTABLE is required when targeting Android 12 or later. FLAG_ONE_SHOT lets the
        // intent be sent once. FLAG_UPDATE_CURRENT puts this link into a pending intent that an
        // earlier notification left unsent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Clears every notification the app is showing, not only those from this service.
        notificationManager.cancelAll()

        val notificationBuilder = NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_status_bar_notification)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setGroup(notification.title)
            .setPriority(NotificationCompat.PRIORITY_MAX)

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            // Recreating an existing channel updates only its name and description. Sound,
            // vibration and importance keep the values from the first creation.
            val channel = NotificationChannel(
                DEFAULT_CHANNEL_ID,
                "Campus Notifications",
                NotificationManager.IMPORTANCE_DEFAULT
            )

            // The channel description is replaced by the latest message body each time.
            channel.description = notification.body
            channel.enableVibration(true)
            channel.setSound(defaultSoundUri, attributes)

            notificationManager.createNotificationChannel(channel)
        }

        // A millisecond timestamp serves as the tag with id 0, so each notification gets its own
        // tag and id pair and does not replace an earlier one.
        notificationManager.notify(
            System.currentTimeMillis().toString(),
            0 /* ID of notification */, notificationBuilder.build()
        )
    }

    companion object {
        const val DEFAULT_CHANNEL_ID = "fcm_default_channel"
        private const val TAG = "MyFirebaseMsgService"
        val pushNotificationToken = MutableLiveData<String>()
    }
}
