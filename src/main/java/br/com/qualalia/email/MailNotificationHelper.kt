/*
 * Posts new-mail notifications and decides which inbox messages count as new. The helper creates
 * the channel before each post, reports whether posting is allowed, and builds a notification
 * whose tap brings up MainActivity with account, folder and uid extras.
 * qualaliaEmailAppRememberInboxForNotifications compares an inbox listing with the account's known
 * ids in MailNotificationStore and calls the helper for each unknown one.
 */
package br.com.qualalia.email

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import br.com.qualalia.email.data.RealMailMessage
import kotlin.math.absoluteValue

/**
 * Posts one notification per new message on the sound channel; a tap opens it in MainActivity.
 */
object MailNotificationHelper {
    /**
     * A channel's importance and sound can't be changed by the app once it exists, so this id
     * stands for this exact configuration.
     */
    const val CHANNEL_ID = "qualalia_email_new_messages_sound_v3"

    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, "Novos e-mails", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Avisa com som quando chegam novos e-mails."
        }
        // Creating a channel whose id already exists doesn't reset the user's settings, so this
        // can run before every post.
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    fun canNotify(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions count
        // as granted. The app-level switch is still checked.
        val granted = Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        return granted && NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun notifyNewMessage(context: Context, message: RealMailMessage) {
        ensureChannel(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("account_id", message.accountId)
            putExtra("folder", message.folder)
            // Only the uid after the last '|' is passed, with account and folder as separate
            // extras.
            putExtra("message_uid", message.id.substringAfterLast('|'))
        }
        // The message id gives both the request code and the notification id, so each message
        // keeps its own notification and extras.
        val requestCode = message.id.hashCode().absoluteValue
        // FLAG_UPDATE_CURRENT replaces the extras of a matching earlier PendingIntent.
        // FLAG_IMMUTABLE is required when targeting API 31 or later.
        val pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Blank parts are left out, so a message with no subject shows only the account email,
        // without a dangling separator.
        val body = listOf(message.subject, message.accountEmail).filter { it.isNotBlank() }.joinToString(" - ")
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_email)
            .setContentTitle(message.from.ifBlank { "Novo e-mail" })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        context.getSystemService(NotificationManager::class.java).notify(requestCode, notification)
    }
}

/**
 * The service's inbox rule for the app's own sync: the first check only records the inbox; later
 * ones notify the ids not yet known; the known set becomes the listing.
 */
internal fun qualaliaEmailAppRememberInboxForNotifications(
    notificationStore: MailNotificationStore,
    context: Context,
    accountId: String,
    inbox: List<RealMailMessage>,
) {
    val known = notificationStore.loadKnown(accountId)
    // Nothing is posted on an account's first check, so its existing inbox doesn't flood the
    // shade.
    if (notificationStore.isInitialized(accountId)) {
        inbox.filterNot { it.id in known }.forEach { MailNotificationHelper.notifyNewMessage(context, it) }
    }
    // Known ids are replaced by this listing, not merged with it. Ids that leave the inbox are
    // forgotten and would be notified again if they came back.
    notificationStore.saveKnown(accountId, inbox.map { it.id })
    notificationStore.markInitialized(accountId)
}
