/*
 * Builds a high-importance notification channel and posts one notification per chat that reopens
 * MainActivity with the instance and chat ids as extras. Call createChannel before posting,
 * because on API 26 and later the builder refers to CHANNEL_ID. On older versions createChannel
 * does nothing. The chat id's hashCode is both the PendingIntent request code and the notification
 * id. A new message for the same chat therefore replaces that chat's earlier notification and
 * extras instead of adding another.
 */
package `in`.chat247.call2reply.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import `in`.chat247.call2reply.MainActivity

/**
 * Posts notifications for incoming WhatsApp messages on our own channel.
 */
object NotificationHelper {
    const val CHANNEL_ID = "c2r_wa_inbox"
    const val CHANNEL_NAME = "WhatsApp Messages"

    fun createChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                CHANNEL_ID, CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Incoming WhatsApp messages"
                enableVibration(true)
            }
            val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mgr.createNotificationChannel(ch)
        }
    }

    fun showMessageNotification(
        ctx: Context,
        instanceId: String,
        chatId: String,
        title: String,
        body: String,
    ) {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            // If MainActivity is already on top, these flags send this intent to the existing
            // instance instead of starting a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("instance_id", instanceId)
            putExtra("chat_id", chatId)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
        // request code, so a tap opens the latest instance and chat.
        val pending = PendingIntent.getActivity(
            ctx, chatId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif: Notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(ctx).notify(chatId.hashCode(), notif)
        } catch (e: SecurityException) {
            // missing POST_NOTIFICATIONS permission — ignore
        }
    }
}
