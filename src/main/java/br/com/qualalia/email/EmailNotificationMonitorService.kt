/*
 * Runs a foreground service that, every five seconds, walks each stored account through two
 * checks: polling the events API and listing the IMAP inbox. Each account's device is registered
 * with the events API once per service instance, then events newer than the stored cursor become
 * notifications and their message keys are added to the known set. The IMAP check then notifies
 * inbox ids missing from that known set, so an event message is not notified twice. The service
 * stops itself whenever the account store is empty.
 */
package br.com.qualalia.email

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import br.com.qualalia.email.data.LocalAccountStore
import br.com.qualalia.email.data.MailTransport
import br.com.qualalia.email.data.QualaliaEmailEventsApi
import br.com.qualalia.email.data.RealMailMessage
import br.com.qualalia.email.data.SecureCredentialStore

import kotlin.math.absoluteValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class EmailNotificationMonitorService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Dispatchers.IO suits the
     * blocking network and storage calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the single monitor job so repeated start commands do not launch a second loop.
     */
    private var loop: Job? = null

    private lateinit var accountStore: LocalAccountStore
    private lateinit var credentialStore: SecureCredentialStore
    private lateinit var mailTransport: MailTransport
    private lateinit var eventsApi: QualaliaEmailEventsApi
    private lateinit var notificationStore: MailNotificationStore
    /**
     * Kept only in memory, so it is empty again after the service is recreated and registration
     * runs once more for every account.
     */
    private val registeredAccounts = mutableSetOf<String>()

    override fun onCreate() {
        super.onCreate()
        accountStore = LocalAccountStore(applicationContext)
        credentialStore = SecureCredentialStore(applicationContext)
        mailTransport = MailTransport(applicationContext)
        eventsApi = QualaliaEmailEventsApi()
        notificationStore = MailNotificationStore(applicationContext)
        createChannel()
        // Called in onCreate because start() uses startForegroundService, which requires the
        // service to enter the foreground promptly.
        startForeground(SERVICE_NOTIFICATION_ID, ongoingNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no accounts there is nothing to monitor, and START_NOT_STICKY stops the system from
        // restarting the service.
        if (accountStore.load().isEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // The check is true when loop is null or has finished or been cancelled, and only then is
        // a new loop launched.
        if (loop?.isActive != true) loop = scope.launch { monitorLoop() }
        return START_STICKY
    }

    override fun onDestroy() {
        loop?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private suspend fun monitorLoop() {
        // Accounts are reloaded on every pass, so added or removed accounts take effect on the
        // next pass.
        while (scope.isActive) {
            val accounts = accountStore.load()
            if (accounts.isEmpty()) {
                stopSelf()
                return
            }
            accounts.forEach { account ->
                runCatching {
                    val deviceId = deviceId()
                    // An account is marked registered only after registration succeeded
                    if (account.id !in registeredAccounts) {
                        eventsApi.registerDevice(account, deviceId, "0.1.30")
                        registeredAccounts.add(account.id)
                    }
                    // The saved last event id acts as the cursor. If any step before the save
                    // throws, the cursor stays put and the same events come back on the next pass.
                    val events = eventsApi.pollEvents(account, deviceId, notificationStore.lastEventId(account.id))
                    events.forEach { event -> postEmail(account, event) }
                    rememberEventMessages(account, events)
                    // For example, events 12, 15 and 14 store 15. An empty list gives null and
                    // leaves the cursor unchanged.
                    events.maxOfOrNull { it.eventId }?.let { notificationStore.saveLastEventId(account.id, it) }
                }
                // Runs in its own runCatching, so it still runs when event polling failed.
                runCatching { checkInboxViaImap(account) }
            }
            // delay is cancellable, so onDestroy ends the wait without finishing a full interval.
            delay(POLL_MS)
        }
    }

    /**
     * On an account's first pass nothing is notified; the current inbox ids only become the
     * baseline. Later passes notify ids absent from the known set, and saveKnown then replaces
     * that set with the ids from this listing.
     */
    private fun checkInboxViaImap(account: LocalAccountStore.StoredAccount) {
        val password = credentialStore.getPassword(account.id) ?: return
        val messages = mailTransport.listMessages(account, password, "INBOX", "")
        val known = notificationStore.loadKnown(account.id)
        val initialized = notificationStore.isInitialized(account.id)
        if (initialized) {
            messages.filterNot { it.id in known }.forEach { message ->
                MailNotificationHelper.notifyNewMessage(this, message)
            }
        }
        notificationStore.saveKnown(account.id, messages.map { it.id })
        notificationStore.markInitialized(account.id)
    }

    /**
     * Blank uids are skipped and a blank folder counts as INBOX. For example, account "a1", folder
     * "" and uid "42" give "a1|INBOX|42". The keys are merged into the existing set, not written
     * over it.
     */
    private fun rememberEventMessages(account: LocalAccountStore.StoredAccount, events: List<QualaliaEmailEventsApi.EmailEvent>) {
        // Keys use the "accountId|folder|uid" form so the IMAP check does not notify them again
        val eventKeys = events
            .filter { it.messageUid.isNotBlank() }
            .map { event ->
                account.id + "|" + event.folder.ifBlank { "INBOX" } + "|" + event.messageUid
            }
        if (eventKeys.isNotEmpty()) {
            notificationStore.saveKnown(account.id, notificationStore.loadKnown(account.id) + eventKeys)
        }
    }

    /**
     * Creates two channels: a low-importance one for the ongoing service notification, and the
     * helper's channel for message notifications.
     */
    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(CHANNEL_ID, "Qualalia E-mail ativo", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Mantem o monitor de e-mails ativo em segundo plano."
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
        MailNotificationHelper.ensureChannel(this)
    }

    private fun ongoingNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_email)
            .setContentTitle("Qualalia E-mail ativo")
            .setContentText("Monitorando novos e-mails.")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(mainPendingIntent())
            .build()
    }

    /**
     * When notifications are not allowed this returns quietly, and the caller still advances the
     * event cursor. The hashed request code serves as both the PendingIntent request code and the
     * notification id, so each event gets its own notification and its own extras. With subject
     * "Oi" and a blank email, the body is just "Oi".
     */
    private fun postEmail(account: LocalAccountStore.StoredAccount, event: QualaliaEmailEventsApi.EmailEvent) {
        if (!MailNotificationHelper.canNotify(this)) return
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("account_id", account.id)
            putExtra("folder", event.folder)
            putExtra("message_uid", event.messageUid)
        }
        val requestCode = ("event:" + account.id + ":" + event.eventId).hashCode().absoluteValue
        val pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val body = listOf(event.subject, event.email).filter { it.isNotBlank() }.joinToString(" - ")
        val notification = NotificationCompat.Builder(this, MailNotificationHelper.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_email)
            .setContentTitle(event.from.ifBlank { "Novo e-mail" })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        getSystemService(NotificationManager::class.java).notify(requestCode, notification)
    }

    private fun deviceId(): String {
        // Falls back to "android" when the secure setting returns null.
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "android"
    }

    private fun mainPendingIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        // A fixed request code means every call returns and updates the same PendingIntent.
        return PendingIntent.getActivity(this, 9101, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    companion object {
        private const val CHANNEL_ID = "qualalia_email_monitor"
        private const val POLL_MS = 5_000L
        private const val SERVICE_NOTIFICATION_ID = 3510

        /**
         * Starting through startForegroundService obliges the service to call startForeground,
         * which onCreate does.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, EmailNotificationMonitorService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, EmailNotificationMonitorService::class.java))
        }
    }
}
