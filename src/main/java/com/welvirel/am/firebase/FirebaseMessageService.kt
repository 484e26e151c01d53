/*
 * Shows each incoming push message as a system notification and reports each new messaging token
 * to the backend. onMessageReceived builds the notification from the message's notification title
 * and body, posts it on one channel, and makes a tap on it open MainActivity. Nothing is stored
 * between calls apart from the channel id.
 */
package com.welvirel.am.firebase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.api.AltecManagerApi
import com.welvirel.am.api.Token

class FirebaseMessageService : FirebaseMessagingService() {

    companion object {
        val TAG = FirebaseMessageService::class.java.simpleName!!
    }    val CHANNEL_ID = "justlisten_notify_channel"



    /**
     * Each new token is sent as Token(token, "D"); a failed send is only logged and is not retried
     * here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        AltecManagerApi.instance
                .sendToken(Token(token, "D"))
                .subscribe({ response -> Log.d(TAG, "Token sent " + response.data) }
                ) { e -> Log.e(TAG, "Could not send the token " + e) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(TAG, "Got the Firebase message: " + message.notification?.title + " : " +
                message.notification?.body)

        val notificationManager = application
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. Creating a channel with an id that already
        // exists is allowed, so repeating this for every message does not add channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Messages",
                    NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }
        val context = applicationContext
        val mBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
        mBuilder.setAutoCancel(true)
        // Only the notification part of the message is read. A message carrying only data gives a
        // null title and body here.
        mBuilder.setContentTitle(message.notification?.title)
        mBuilder.setContentText(message.notification?.body)
        mBuilder.setSmallIcon(R.drawable.ic_stat_name)
        mBuilder.setLargeIcon(
                BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))

        val activityIntent = Intent()
        activityIntent.setClass(context, MainActivity::class.java)
        // NEW_TASK is needed because the activity is started from a service context. CLEAR_TOP
        // brings an existing MainActivity to the front instead of stacking a new copy.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP)
        mBuilder.setContentIntent(
                PendingIntent.getActivity(
                        context,
                        System.currentTimeMillis().toInt(),
                        activityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

        val notification = mBuilder.build()
        notification.defaults = Notification.DEFAULT_ALL
        // The id comes from the body text. Two messages with the same body share an id, so the
        // second replaces the first. Every message without a body uses id 0.
        notificationManager.notify(message.notification?.body?.hashCode() ?: 0, notification)
    }
}
