/*
 * Renders the message editor as one scrolling list: a row of sender chips, five text fields, the
 * picked attachments, and a final item built by ComposeScreenItemContent that attaches files and
 * sends. Field states are keyed on draft, so a new draft rebuilds them from its values, and the
 * final item receives those same state objects to read at send time. Choosing a sender only
 * reports the id through onAccountSelected, and the highlighted chip follows the caller's
 * selectedAccountId.
 */
package br.com.qualalia.email

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Compose form. Fields start from the draft and restart when a new draft arrives; Cco always starts
 * blank. Send is the last item, reading the field states when clicked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ComposeScreen(
    modifier: Modifier,
    accounts: List<MailAccountUi>,
    selectedAccountId: String?,
    draft: ComposeDraft?,
    isBusy: Boolean,
    colors: AppChromeColors,
    onAccountSelected: (String) -> Unit,
    onSend: (String, String, String, String, String, List<Uri>) -> Unit,
) {
    val to = remember(draft) { mutableStateOf(draft?.to.orEmpty()) }
    val cc = remember(draft) { mutableStateOf(draft?.cc.orEmpty()) }
    val bcc = remember(draft) { mutableStateOf("") }
    val subject = remember(draft) { mutableStateOf(draft?.subject.orEmpty()) }
    val body = remember(draft) { mutableStateOf(draft?.body.orEmpty()) }
    // Attachments also start empty for every new draft.
    val attachments = remember(draft) { mutableStateOf(emptyList<Uri>()) }
    // Picked URIs are appended, so repeated picks accumulate and duplicates are kept. A cancelled
    // pick returns an empty list, which adds nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        attachments.value = attachments.value + uris
    }
    // Falls back to the first account when the selected id matches none.
    val fromId = accounts.firstOrNull { it.id == selectedAccountId }?.id ?: accounts.firstOrNull()?.id
    // The same MutableState objects back the fields and are handed to the send item, so whatever
    // is typed here is what onSend receives.
    val fields: List<Pair<String, MutableState<String>>> =
        listOf("Para" to to, "Cc" to cc, "Cco" to bcc, "Assunto" to subject, "Mensagem" to body)
    LazyColumn(
        modifier = modifier.fillMaxSize().background(colors.listBackground).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "De:", color = colors.primaryText)
                // One chip per account. With no accounts the row shows only the label.
                accounts.forEach { account ->
                    FilterChip(
                        selected = account.id == fromId,
                        onClick = { onAccountSelected(account.id) },
                        label = { Text(account.email, color = colors.chipText) },
                    )
                }
            }
        }
        // Each pair is destructured. Only the field labelled Mensagem gets six minimum lines,
        // chosen by its label text.
        items(fields) { (label, state) ->
            OutlinedTextField(
                value = state.value,
                onValueChange = { state.value = it },
                label = { Text(label) },
                modifier = Modifier.fillMaxWidth(),
                minLines = if (label == "Mensagem") 6 else 1,
            )
        }
        // Shows each URI's last path segment, or empty text when there is none.
        items(attachments.value) { uri ->
            Text(text = uri.lastPathSegment.orEmpty(), color = colors.accentText)
        }
        // The built content is invoked with this item's scope, after the attachments, so the send
        // controls stay last.
        item { ComposeScreenItemContent(picker, isBusy, onSend, to, cc, bcc, subject, body, colors, attachments).invoke(this) }
    }
}
