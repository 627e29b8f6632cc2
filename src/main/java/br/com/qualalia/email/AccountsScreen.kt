/*
 * Lists the accounts as cards with an add button after them, and puts account removal behind a
 * confirmation dialog. Card content comes from AccountCardContent, which receives pendingRemove so
 * its remove action can mark the account awaiting confirmation. The dialog below is shown whenever
 * that state is non-null.
 */
package br.com.qualalia.email

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One card per account. A card's "Remover" only fills pendingRemove; the account is removed
 * (onRemoveAccount) after the dialog is confirmed.
 */
@Composable
internal fun AccountsScreen(
    modifier: Modifier,
    accounts: List<MailAccountUi>,
    selectedAccountId: String?,
    onAccountClick: (MailAccountUi) -> Unit,
    onAddAccount: () -> Unit,
    onSettingsFor: (MailAccountUi) -> Unit,
    onRemoveAccount: (String) -> Unit,
) {
    // Remembered across recompositions, and null means no dialog. Keeping the whole account lets
    // the dialog show its email.
    val pendingRemove = remember { mutableStateOf<MailAccountUi?>(null) }
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(accounts) { account ->
            Card(modifier = Modifier.fillMaxWidth()) {
                // A missing selection is passed as an empty string.
                with(AccountCardContent(account, selectedAccountId.orEmpty(), onAccountClick, onSettingsFor, pendingRemove)) { invoke() }
            }
        }
        // The add button is the last list item, so it scrolls with the cards.
        item { Button(onClick = onAddAccount) { Text("Adicionar conta") } }
    }
    // Confirming calls onRemoveAccount with the id and then clears the state. Dismissing or
    // cancelling only clears it, so nothing is removed.
    pendingRemove.value?.let { account ->
        AlertDialog(
            onDismissRequest = { pendingRemove.value = null },
            title = { Text("Remover conta?") },
            text = { Text("A conta ${account.email} sera removida deste aparelho.") },
            confirmButton = {
                TextButton(onClick = {
                    onRemoveAccount(account.id)
                    pendingRemove.value = null
                }) { Text("Remover") }
            },
            dismissButton = { TextButton(onClick = { pendingRemove.value = null }) { Text("Cancelar") } },
        )
    }
}
