/*
 * Draws the message list for the current mailbox. With no account it shows only a prompt to add
 * one. Otherwise it shows filter chips, the sort and sync row, a bulk-action bar while something
 * is selected, and one card per message. The caller owns the filter, the order, the selection and
 * the folder list. This composable only reads them and reports taps through the callbacks,
 * filtering and ordering a copy of messages on every recomposition.
 */
package br.com.qualalia.email

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.qualalia.email.data.RealMailMessage
import java.util.Locale

/**
 * True for trash folders, matched as MailTransport.folderRank does: "trash" or "lixeira" in any
 * case.
 */
internal fun isTrashFolderName(name: String): Boolean {
    // Locale.ROOT keeps lowercasing independent of the device language. The match is on
    // substrings, so "INBOX.Trash" and "Lixeira Antiga" both count.
    val value = name.lowercase(Locale.ROOT)
    return value.contains("trash") || value.contains("lixeira")
}

/**
 * Message list with filters, sort, sync and a multi-selection bar. Holds no state: filter, sort and
 * selection all come from the caller.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
internal fun MessageListScreen(
    modifier: Modifier,
    messages: List<RealMailMessage>,
    hasAccounts: Boolean,
    refreshing: Boolean,
    sortNewestFirst: Boolean,
    selectedFilter: MessageListFilter,
    colors: AppChromeColors,
    selectedMessageIds: Set<String>,
    isTrashFolder: Boolean,
    currentFolder: String,
    folders: List<MailFolderUi>,
    onToggleSort: () -> Unit,
    onFilterChange: (MessageListFilter) -> Unit,
    onOpenMessage: (RealMailMessage) -> Unit,
    onToggleSelectedMessage: (RealMailMessage) -> Unit,
    onClearSelectedMessages: () -> Unit,
    onDeleteMessage: (RealMailMessage) -> Unit,
    onDeleteSelectedMessage: () -> Unit,
    onMoveSelectedToInbox: () -> Unit,
    onMoveSelectedToFolder: (String) -> Unit,
    onDeleteSelectedMessagePermanently: () -> Unit,
    onAddAccount: () -> Unit,
    onSyncNow: () -> Unit,
) {
    Column(
        modifier = modifier.fillMaxSize().background(colors.listBackground).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Without accounts the filters, the selection bar and the list are not drawn at all.
        if (!hasAccounts) {
            Text(text = "Nenhuma conta configurada", color = colors.primaryText)
            Button(onClick = onAddAccount) { Text("Adicionar conta") }
        } else {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The chip order and labels come from this list, and a chip is selected when its
                // filter equals selectedFilter.
                listOf(
                    MessageListFilter.All to "Todas",
                    MessageListFilter.Unread to "Nao lidas",
                    MessageListFilter.Attachments to "Com anexo",
                ).forEach { (filter, label) ->
                    FilterChip(
                        selected = selectedFilter == filter,
                        onClick = { onFilterChange(filter) },
                        label = { Text(label, color = colors.chipText) },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onToggleSort) {
                    // The label names the order now in force, not the one a tap switches to.
                    Text(if (sortNewestFirst) "Mais recentes" else "Mais antigas", color = colors.accentText)
                }
                OutlinedButton(onClick = onSyncNow) { Text("Atualizar", color = colors.accentText) }
                if (refreshing) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
            }
            // The selection bar appears only while at least one id is selected and counts them,
            // for example "2 selecionada(s)".
            if (selectedMessageIds.isNotEmpty()) {
                Text(text = "${selectedMessageIds.size} selecionada(s)", color = colors.primaryText, fontWeight = FontWeight.Bold)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedButton(onClick = onDeleteSelectedMessage) { Text("Excluir") }
                    // Moving to the inbox is offered even when the current folder is the inbox,
                    // unlike the per-folder buttons below.
                    OutlinedButton(onClick = onMoveSelectedToInbox) { Text("Mover para Entrada") }
                    // Every folder except the one being shown gets a move button, keyed by folder
                    // id and labelled with its label.
                    folders.filter { it.id != currentFolder }.forEach { folder ->
                        OutlinedButton(onClick = { onMoveSelectedToFolder(folder.id) }) { Text("Mover para ${folder.label}") }
                    }
                    // Permanent deletion is offered only when the caller says the current folder
                    // is a trash folder.
                    if (isTrashFolder) {
                        OutlinedButton(onClick = onDeleteSelectedMessagePermanently) { Text("Excluir definitivamente") }
                    }
                    TextButton(onClick = onClearSelectedMessages) { Text("Limpar") }
                }
            }
            // Messages arrive newest first; filtering happens here, on top of what the caller loaded.
            val filtered = when (selectedFilter) {
                MessageListFilter.All -> messages
                MessageListFilter.Unread -> messages.filter { it.unread }
                MessageListFilter.Attachments -> messages.filter { it.hasAttachment }
            }
            // Reversing relies on the newest-first input. For example, [C, B, A] becomes [A, B, C]
            // when oldest first is chosen.
            val shown = if (sortNewestFirst) filtered else filtered.reversed()
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(shown) { message ->
                    val selected = message.id in selectedMessageIds
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                onClick = { onOpenMessage(message) },
                                onLongClick = { onToggleSelectedMessage(message) },
                            ),
                        colors = CardDefaults.cardColors(containerColor = if (selected) colors.selectedCard else colors.card),
                    ) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    text = message.from,
                                    color = colors.primaryText,
                                    fontWeight = if (message.unread) FontWeight.Bold else FontWeight.Normal,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(text = message.subject, color = colors.primaryText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(text = message.preview, color = colors.secondaryText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(text = message.accountEmail, color = colors.emailText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                Text(text = message.date, color = colors.secondaryText)
                                if (message.unread) {
                                    Text(text = "●", color = colors.star)
                                }
                                if (message.hasAttachment) {
                                    Text(text = "Anexo", color = colors.secondaryText)
                                }
                                // Deletes only this message; the selection bar is separate.
                                TextButton(onClick = { onDeleteMessage(message) }) { Text("Apagar", color = colors.accentText) }
                            }
                        }
                    }
                }
            }
        }
    }
}
