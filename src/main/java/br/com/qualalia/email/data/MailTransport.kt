/*
 * Wraps JavaMail IMAP and SMTP access for one stored account. Each mailbox call opens a new store
 * connection through withStore, and withFolder when a folder is needed, runs its block, then
 * closes folder and store in finally blocks, so no connection outlives the call. Messages are
 * addressed by IMAP UID and mapped to RealMailMessage envelopes by toEnvelope. readMessage walks
 * the MIME tree with collectParts into a BodyParts accumulator, inlining Content-ID images as data
 * URLs and writing attachments to the cache directory. send builds a multipart message from a
 * ComposePayload and submits it over SMTP.
 */
package br.com.qualalia.email.data

import android.content.Context
import android.net.Uri
import android.text.format.DateFormat
import br.com.qualalia.email.data.LocalAccountStore.StoredAccount
import jakarta.activation.DataHandler
import jakarta.mail.Address
import jakarta.mail.Flags
import jakarta.mail.Folder
import jakarta.mail.Message
import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.Store
import jakarta.mail.Transport
import jakarta.mail.UIDFolder
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.search.FromStringTerm
import jakarta.mail.search.OrTerm
import jakarta.mail.search.SubjectTerm
import java.io.File
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.Properties

class MailTransport(private val context: Context) {
    /**
     * Folders are keyed by lowercased full name, so a listed folder that differs from INBOX only
     * in case is not added twice; INBOX goes in first with its fixed label, a synthetic INBOX
     * entry is used when nothing is found, and the result is ordered by folderRank and then by
     * label.
     */
    fun listFolders(account: StoredAccount, password: String): List<RealMailFolder> = withStore(account, password) { store ->
        val folders = linkedMapOf<String, RealMailFolder>()
        val inbox = store.getFolder("INBOX")
        if (inbox.exists()) folders[inbox.fullName.lowercase(Locale.ROOT)] = RealMailFolder(inbox.fullName, "Caixa de entrada")
        // The "*" pattern returns every descendant folder; the type check drops folders that can
        // only hold subfolders.
        store.defaultFolder.list("*").filter { it.type and Folder.HOLDS_MESSAGES != 0 }.forEach { folder ->
            val key = folder.fullName.lowercase(Locale.ROOT)
            if (!folders.containsKey(key)) folders[key] = RealMailFolder(folder.fullName, displayFolder(folder.fullName))
        }
        if (folders.isEmpty()) folders["inbox"] = RealMailFolder("INBOX", "Caixa de entrada")
        folders.values.sortedWith(compareBy<RealMailFolder> { folderRank(it.id) }.thenBy { it.label.lowercase(Locale.ROOT) })
    }

    /**
     * Matches the query against Subject or From, keeps the last 80 matches by sequence order and
     * reverses them so the highest sequence number comes first; the folder is opened read-write so
     * toEnvelope can restore the unread flag.
     */
    fun listMessages(account: StoredAccount, password: String, folderName: String, query: String): List<RealMailMessage> = withFolder(account, password, folderName, Folder.READ_WRITE) { folder ->
        val uidFolder = folder as UIDFolder
        val messages = if (query.isBlank()) folder.messages else folder.search(OrTerm(SubjectTerm(query), FromStringTerm(query)))
        messages.takeLast(80).reversed().map { message ->
            val uid = uidFolder.getUID(message)
            toEnvelope(account, folder.fullName, uid, message)
        }
    }

    fun readMessage(account: StoredAccount, password: String, folderName: String, uid: Long): RealMailDetail = withFolder(account, password, folderName, Folder.READ_WRITE) { folder ->
        val uidFolder = folder as UIDFolder
        val message = uidFolder.getMessageByUID(uid) ?: error("Mensagem nao encontrada.")
        // SEEN is set explicitly because the store is configured with peek, so reading content
        // alone does not mark it.
        message.setFlag(Flags.Flag.SEEN, true)
        val parts = BodyParts()
        collectParts(message, parts)
        // Each inline image key is the raw Content-ID header text, and every case-insensitive
        // occurrence of that exact text in the HTML is replaced by the image's data URL.
        val htmlWithImages = parts.inlineImages.entries.fold(parts.html) { html, (cid, data) ->
            html.replace(Regex(Regex.escape(cid), RegexOption.IGNORE_CASE), data)
        }
        // The envelope is forced to read, matching the flag set above.
        val envelope = toEnvelope(account, folder.fullName, uid, message).copy(unread = false)
        val to = addresses(message.getRecipients(Message.RecipientType.TO))
        val cc = addresses(message.getRecipients(Message.RecipientType.CC))
        // Only the first Message-ID and References header values are kept; a missing header
        // becomes an empty string.
        RealMailDetail(envelope, to, cc, htmlWithImages.sanitizeHtml(), parts.plain, message.getHeader("Message-ID")?.firstOrNull().orEmpty(), message.getHeader("References")?.firstOrNull().orEmpty(), parts.attachments)
    }

    fun setSeen(account: StoredAccount, password: String, folderName: String, uid: Long, seen: Boolean) = withFolder(account, password, folderName, Folder.READ_WRITE) { folder ->
        val message = (folder as UIDFolder).getMessageByUID(uid) ?: error("Mensagem nao encontrada.")
        message.setFlag(Flags.Flag.SEEN, seen)
    }

    /**
     * The DELETED flag is set only after the copy succeeds, so a failed copy leaves the source
     * message in place; expunge removes every message in the folder that carries DELETED, not only
     * this one.
     */
    fun move(account: StoredAccount, password: String, folderName: String, uid: Long, targetFolder: String): Unit = withFolder(account, password, folderName, Folder.READ_WRITE) { folder ->
        val message = (folder as UIDFolder).getMessageByUID(uid) ?: error("Mensagem nao encontrada.")
        val target = folder.store.getFolder(targetFolder)
        if (!target.exists()) target.create(Folder.HOLDS_MESSAGES)
        folder.copyMessages(arrayOf(message), target)
        message.setFlag(Flags.Flag.DELETED, true)
        folder.expunge()
    }

    fun delete(account: StoredAccount, password: String, folderName: String, uid: Long): Unit = withFolder(account, password, folderName, Folder.READ_WRITE) { folder ->
        val message = (folder as UIDFolder).getMessageByUID(uid) ?: error("Mensagem nao encontrada.")
        // Candidate trash names are probed in this order and any probe that throws counts as
        // absent; if none exists or the message is already in that folder, it is deleted without a
        // copy.
        val trash = listOf("Trash", "Lixeira", "INBOX.Trash").firstOrNull { runCatching { folder.store.getFolder(it).exists() }.getOrDefault(false) }
        if (trash != null && folder.fullName != trash) folder.copyMessages(arrayOf(message), folder.store.getFolder(trash))
        message.setFlag(Flags.Flag.DELETED, true)
        folder.expunge()
    }

    /**
     * smtpSecurity "ssl_tls" enables implicit TLS and "starttls" enables STARTTLS; any other value
     * leaves both off. Addresses are parsed non-strictly, the body becomes a UTF-8 text part
     * placed before the attachments, and the account email is used as the SMTP login.
     */
    fun send(payload: ComposePayload) {
        val props = Properties().apply {
            put("mail.smtp.host", payload.fromAccount.smtpHost)
            put("mail.smtp.port", payload.fromAccount.smtpPort.toString())
            put("mail.smtp.auth", "true")
            put("mail.smtp.ssl.enable", (payload.fromAccount.smtpSecurity == "ssl_tls").toString())
            put("mail.smtp.starttls.enable", (payload.fromAccount.smtpSecurity == "starttls").toString())
        }
        val message = MimeMessage(Session.getInstance(props)).apply {
            setFrom(InternetAddress(payload.fromAccount.email, payload.fromAccount.displayName))
            setRecipients(Message.RecipientType.TO, InternetAddress.parse(payload.to, false))
            if (payload.cc.isNotBlank()) setRecipients(Message.RecipientType.CC, InternetAddress.parse(payload.cc, false))
            if (payload.bcc.isNotBlank()) setRecipients(Message.RecipientType.BCC, InternetAddress.parse(payload.bcc, false))
            subject = payload.subject
            sentDate = Date()
            if (payload.inReplyTo.isNotBlank()) setHeader("In-Reply-To", payload.inReplyTo)
            if (payload.references.isNotBlank()) setHeader("References", payload.references)
            val mixed = MimeMultipart()
            mixed.addBodyPart(MimeBodyPart().apply { setText(payload.body, "UTF-8") })
            payload.attachments.forEach { uri ->
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                mixed.addBodyPart(MimeBodyPart().apply {
                    fileName = attachmentName(uri)
                    dataHandler = DataHandler(ByteArrayDataSource(bytes, context.contentResolver.getType(uri) ?: "application/octet-stream"))
                })
            }
            setContent(mixed)
        }
        Transport.send(message, payload.fromAccount.email, payload.password)
    }

    /**
     * "ssl_tls" selects the imaps protocol and anything else selects imap; property keys are built
     * from that protocol name, and peek is set for both so fetching content does not set SEEN. The
     * store is closed even when the block throws.
     */
    private fun <T> withStore(account: StoredAccount, password: String, block: (Store) -> T): T {
        val protocol = if (account.imapSecurity == "ssl_tls") "imaps" else "imap"
        val props = Properties().apply {
            put("mail.store.protocol", protocol)
            put("mail.$protocol.host", account.imapHost)
            put("mail.$protocol.port", account.imapPort.toString())
            put("mail.$protocol.ssl.enable", (account.imapSecurity == "ssl_tls").toString())
            put("mail.$protocol.starttls.enable", (account.imapSecurity == "starttls").toString())
            put("mail.imap.peek", "true"); put("mail.imaps.peek", "true")
        }
        val store = Session.getInstance(props).getStore(protocol)
        store.connect(account.imapHost, account.imapPort, account.email, password)
        return try { block(store) } finally { store.close() }
    }

    /**
     * The folder is closed without expunging, so messages are removed only by the explicit expunge
     * calls in move and delete.
     */
    private fun <T> withFolder(account: StoredAccount, password: String, folderName: String, mode: Int, block: (Folder) -> T): T = withStore(account, password) { store ->
        store.getFolder(folderName).also { it.open(mode) }.let { folder ->
            try { block(folder) } finally { folder.close(false) }
        }
    }

    /**
     * The id joins account id, folder and UID with "|", e.g. account 7, INBOX, UID 1234 gives
     * "7|INBOX|1234"; the date falls back from received to sent to the current time, and preview
     * or attachment failures yield "" and false.
     */
    private fun toEnvelope(account: StoredAccount, folder: String, uid: Long, message: Message): RealMailMessage {
        val unread = !message.isSet(Flags.Flag.SEEN)
        val preview = runCatching { preview(message) }.getOrDefault("")
        val attachment = runCatching { hasAttachment(message) }.getOrDefault(false)
        // Reading the content may have marked the message as seen; restore its unread state.
        if (unread && message.isSet(Flags.Flag.SEEN)) runCatching { message.setFlag(Flags.Flag.SEEN, false) }
        return RealMailMessage("${account.id}|$folder|$uid", account.id, folder, addresses(message.from).ifBlank { "Remetente" }, message.subject ?: "(Sem assunto)", preview, DateFormat.format("dd/MM/yyyy HH:mm", message.receivedDate ?: message.sentDate ?: Date()).toString(), unread, attachment, account.email)
    }

    /**
     * Searches depth-first for the first text/plain part and returns its first non-blank line cut
     * to 160 characters; a message with only HTML parts yields "".
     */
    private fun preview(part: Part): String = if (part.isMimeType("text/plain")) part.content.toString().lineSequence().firstOrNull { it.isNotBlank() }.orEmpty().take(160)
    else (part.content as? Multipart)?.let { multipart -> (0 until multipart.count).firstNotNullOfOrNull { preview(multipart.getBodyPart(it)).takeIf(String::isNotBlank) }.orEmpty() }.orEmpty()

    /**
     * The order of checks matters: an attachment disposition wins over an inline image, images
     * with a Content-ID become inline data, text parts are appended in tree order, multiparts are
     * recursed, and any other leaf part is ignored.
     */
    private fun collectParts(part: Part, out: BodyParts) {
        if ("attachment".equals(part.disposition, ignoreCase = true)) out.attachments = out.attachments + saveAttachment(part)
        else if (hasContentId(part) && part.contentType.startsWith("image/", ignoreCase = true)) {
            part.getHeader("Content-ID")?.firstOrNull()?.takeIf { it.isNotBlank() }?.let { out.inlineImages = out.inlineImages + (it to dataUrl(part)) }
        } else if (part.isMimeType("text/html")) out.html += part.content
        else if (part.isMimeType("text/plain")) out.plain += part.content
        else if (part.content is Multipart) {
            val multipart = part.content as Multipart
            (0 until multipart.count).forEach { collectParts(multipart.getBodyPart(it), out) }
        }
    }

    private fun saveAttachment(part: Part): RealMailAttachment {
        // Path separators, reserved characters and control characters become "_", and the nanoTime
        // prefix keeps two attachments with the same name from overwriting each other.
        val safeName = (part.fileName ?: "anexo").replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_")
        val target = File(context.cacheDir, "mail_${System.nanoTime()}_$safeName")
        part.inputStream.use { input -> target.outputStream().use { output -> input.copyTo(output) } }
        // Content type parameters are dropped, e.g. "application/pdf; name=a.pdf" becomes
        // "application/pdf".
        return RealMailAttachment(safeName, target.absolutePath, part.contentType.substringBefore(';').ifBlank { "application/octet-stream" })
    }

    /**
     * Reads the whole part into memory; "image/png; name=a.png" yields "data:image/png;base64,"
     * followed by the Base64 of the bytes.
     */
    private fun dataUrl(part: Part): String {
        val bytes = part.inputStream.use { it.readBytes() }
        return "data:${part.contentType.substringBefore(';').ifBlank { "application/octet-stream" }};base64,${Base64.getEncoder().encodeToString(bytes)}"
    }

    /**
     * Only an explicit "attachment" disposition counts, at any nesting depth; inline parts do not.
     */
    private fun hasAttachment(part: Part): Boolean = "attachment".equals(part.disposition, ignoreCase = true) || (part.content as? Multipart)?.let { multipart -> (0 until multipart.count).any { hasAttachment(multipart.getBodyPart(it)) } } ?: false
    /**
     * Addresses are joined with ", " using their Unicode form; a null array yields "", which
     * toEnvelope replaces with a placeholder sender.
     */
    private fun addresses(addresses: Array<Address>?): String = addresses?.joinToString(", ") { (it as? InternetAddress)?.toUnicodeString() ?: it.toString() }.orEmpty()
    /**
     * Removes script and iframe blocks, including their content, and every "javascript:"
     * substring, all case-insensitively.
     */
    private fun String.sanitizeHtml(): String = replace(Regex("(?is)<script.*?</script>"), "").replace(Regex("(?is)<iframe.*?</iframe>"), "").replace(Regex("(?i)javascript:"), "")
    private fun hasContentId(part: Part): Boolean = !part.getHeader("Content-ID")?.firstOrNull().isNullOrBlank()
    /**
     * Known names get fixed labels; any other name keeps its last segment after "." and then "/",
     * e.g. "INBOX.Projetos" becomes "Projetos".
     */
    private fun displayFolder(name: String): String = when (name.lowercase(Locale.ROOT)) { "inbox" -> "Caixa de entrada"; "sent", "enviados", "sent items" -> "Enviados"; "drafts", "rascunhos" -> "Rascunhos"; "trash", "lixeira" -> "Lixeira"; "junk", "spam" -> "Spam"; else -> name.substringAfterLast('.').substringAfterLast('/') }
    /**
     * Matching is by substring on the lowercased full name, so only an exact "inbox" ranks 0 while
     * "INBOX.Drafts" ranks 1 and "Sent Items" ranks 2.
     */
    internal fun folderRank(name: String): Int { val value = name.lowercase(Locale.ROOT); return when { value == "inbox" -> 0; value.contains("draft") || value.contains("rascun") -> 1; value.contains("sent") || value.contains("enviad") -> 2; value.contains("junk") || value.contains("spam") -> 3; value.contains("trash") || value.contains("lixeira") -> 4; else -> 5 } }
    /**
     * Keeps the text after the last "/" of the URI's last path segment, or "anexo" when the URI
     * has no path.
     */
    private fun attachmentName(uri: Uri): String = uri.lastPathSegment?.substringAfterLast('/') ?: "anexo"

    /**
     * Mutable accumulator filled by collectParts: text parts are concatenated, and attachments and
     * inline images are replaced by new collections on each add, so a repeated Content-ID keeps
     * the later image.
     */
    private class BodyParts {
        var html = ""
        var plain = ""
        var attachments: List<RealMailAttachment> = emptyList()
        var inlineImages: Map<String, String> = emptyMap()
    }
}
