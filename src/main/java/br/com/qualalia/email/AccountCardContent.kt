/*
 * Renders one mail account as a card body: an avatar circle with initials, the name and address on
 * single lines, a marker when the account is the selected one, and three action buttons. The class
 * holds the account, the selected id and the callbacks. Its invoke extension draws the card inside
 * a parent column's content. Selecting and opening settings call the callbacks directly, while
 * removal only writes the account into the shared pendingRemove state for whoever reads it to act
 * on.
 */
package br.com.qualalia.email

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * pendingRemove is mutable state passed in by the caller, so a write from this card reaches every
 * reader of that state outside it.
 */
internal class AccountCardContent(
    private val account: MailAccountUi,
    private val selectedAccountId: String,
    private val onSelect: (MailAccountUi) -> Unit,
    private val onSettings: (MailAccountUi) -> Unit,
    private val pendingRemove: MutableState<MailAccountUi?>,
) {
    /**
     * Being an extension on ColumnScope, this can only be called from within a column's content
     * lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(avatarColor(account.email)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Falls back to the email when displayName is blank, so a name of "  " still
                    // gets initials built from the address.
                    Text(
                        text = initials(account.displayName.ifBlank { account.email }),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // weight(1f) gives this column the leftover width, keeping the marker at the row's
                // end while long text is cut with an ellipsis.
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(
                        text = account.displayName,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = account.email,
                        color = Color(0xFF667085),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The marker shows only when the ids are exactly equal, so at most one card for a
                // given selectedAccountId carries it.
                if (account.id == selectedAccountId) {
                    Text(text = "Ativa", color = Color(0xFF6F1AB6), fontWeight = FontWeight.Bold)
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = { onSelect(account) },
                ) { Text("Usar") }
                OutlinedButton(onClick = { onSettings(account) }) { Text("Manter") }
                // Nothing is removed here; tapping Remover on two cards in turn leaves only the
                // second account pending.
                OutlinedButton(
                    onClick = { pendingRemove.value = account },
                ) { Text("Remover") }
            }
        }
    }
}
