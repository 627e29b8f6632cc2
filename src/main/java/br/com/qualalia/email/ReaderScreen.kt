/*
 * Renders one opened message as a single lazy column: header rows, one body row, one row per
 * attachment name, and a final row of actions built by ReaderActionsItem. Every row gets the same
 * null content type from ReaderItemContentType. All actions, including following a link, are only
 * reported through the callbacks.
 */
package br.com.qualalia.email

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import br.com.qualalia.email.data.RealMailDetail

/**
 * Shows one opened message: headers, the HTML body in a WebView (links go to onOpenLink instead of
 * loading inside it) or the plain body, the attachment names and the action buttons.
 */
@Composable
internal fun ReaderScreen(
    modifier: Modifier,
    detail: RealMailDetail?,
    folders: List<MailFolderUi>,
    colors: AppChromeColors,
    onReply: () -> Unit,
    onReplyAll: () -> Unit,
    onForward: () -> Unit,
    onMarkSeen: () -> Unit,
    onMarkUnseen: () -> Unit,
    onDelete: () -> Unit,
    onMove: (String) -> Unit,
    onOpenLink: (String) -> Unit,
) {
    // Without a detail only a notice is drawn and none of the rows below exist.
    if (detail == null) {
        Text(text = "Nenhuma mensagem aberta", modifier = modifier.padding(16.dp), color = colors.primaryText)
        return
    }
    LazyColumn(
        modifier = modifier.fillMaxSize().background(colors.listBackground).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // ReaderItemContentType(null) evaluates to null, the same value the attachment rows get by
        // passing the object itself, so every row shares one content type.
        item(contentType = ReaderItemContentType(null)) {
            Text(text = detail.message.subject, color = colors.primaryText, fontWeight = FontWeight.Bold)
        }
        item(contentType = ReaderItemContentType(null)) { Text(text = "De: ${detail.message.from}", color = colors.primaryText) }
        item(contentType = ReaderItemContentType(null)) { Text(text = "Para: ${detail.to}", color = colors.secondaryText) }
        // The Cc row is added only when cc holds something other than whitespace.
        if (detail.cc.isNotBlank()) {
            item(contentType = ReaderItemContentType(null)) { Text(text = "Cc: ${detail.cc}", color = colors.secondaryText) }
        }
        item(contentType = ReaderItemContentType(null)) { Text(text = detail.message.date, color = colors.secondaryText) }
        item(contentType = ReaderItemContentType(null)) {
            // HTML wins whenever it is not blank. The plain body is shown only when there is no
            // usable HTML.
            if (detail.html.isNotBlank()) {
                AndroidView(
                    modifier = Modifier.fillMaxWidth(),
                    factory = { context ->
                        WebView(context).apply {
                            webViewClient = object : WebViewClient() {
                                // Returning true keeps the WebView on the message and leaves the
                                // link entirely to onOpenLink.
                                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                    onOpenLink(request?.url.toString())
                                    return true
                                }
                            }
                        }
                    },
                    update = { it.loadDataWithBaseURL(null, detail.html, "text/html", "UTF-8", null) },
                )
            } else {
                Text(text = detail.plain, color = colors.primaryText)
            }
        }
        items(detail.attachments, contentType = ReaderItemContentType) { attachment ->
            Text(text = attachment.name, color = colors.accentText)
        }
        // ReaderActionsItem returns a function of the lazy item scope, which is invoked here with
        // this row's scope.
        item { ReaderActionsItem(onReply, onReplyAll, colors, onForward, onDelete, folders, detail, onMove, onMarkSeen, onMarkUnseen).invoke(this) }
    }
}
