/*
 * Renders the actions for one opened message as three rows of outlined buttons, with each row's
 * width shared equally among its buttons. Each button passes its click to a callback given at
 * construction, so the class keeps no state and acts only through those callbacks. Only the move
 * button adds logic: it picks a target folder from the folder list and the message's current
 * folder.
 */
package br.com.qualalia.email

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.qualalia.email.data.RealMailDetail

internal class ReaderActionsItem(
    private val onReply: () -> Unit,
    private val onReplyAll: () -> Unit,
    private val colors: AppChromeColors,
    private val onForward: () -> Unit,
    private val onDelete: () -> Unit,
    private val folders: List<MailFolderUi>,
    private val detail: RealMailDetail,
    private val onMove: (String) -> Unit,
    private val onSeen: () -> Unit,
    private val onUnseen: () -> Unit,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // Every button has weight 1f, so the two buttons here each get half the row after the 8 dp
        // gap.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = onReply,
                modifier = Modifier.weight(1f),
                content = { ReplyButtonLabel(colors = colors) },
            )
            OutlinedButton(
                onClick = onReplyAll,
                modifier = Modifier.weight(1f),
                content = { ReplyAllButtonLabel(colors = colors) },
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = onForward,
                modifier = Modifier.weight(1f),
                content = { ForwardButtonLabel(colors = colors) },
            )
            OutlinedButton(
                onClick = onDelete,
                modifier = Modifier.weight(1f),
                content = { DeleteButtonLabel() },
            )
        }
        // With three weighted buttons this row splits into thirds, so its buttons are narrower
        // than those in the rows above.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The handler is rebuilt only when the folders, the detail or the move callback
            // change, so the button gets the same lambda across other recompositions.
            val onMoveClick =
                remember(folders, detail, onMove) {
                    { moveToFolder(folders = folders, detail = detail, onMove = onMove) }
                }
            OutlinedButton(
                onClick = onMoveClick,
                modifier = Modifier.weight(1f),
                content = { MoveButtonLabel(colors = colors) },
            )
            OutlinedButton(
                onClick = onSeen,
                modifier = Modifier.weight(1f),
                content = { MarkSeenButtonLabel(colors = colors) },
            )
            OutlinedButton(
                onClick = onUnseen,
                modifier = Modifier.weight(1f),
                content = { MarkUnseenButtonLabel(colors = colors) },
            )
        }
    }

    // Moves the message to the first folder that is not its current one.
    private fun moveToFolder(
        folders: List<MailFolderUi>,
        detail: RealMailDetail,
        onMove: (String) -> Unit,
    ) {
        // The list order decides the target: with folders inbox then archive and the message in
        // inbox, archive's id is passed. An empty list, or one holding only the current folder,
        // returns without calling onMove.
        val ui = folders.firstOrNull { f -> f.id != detail.message.folder } ?: return
        onMove(ui.id)
    }
}
