/*
 * Lays out the action row of a compose screen: an attach button that opens the system document
 * picker, and a send button that hands the current field values to onSend. The text fields and the
 * attachment list live in MutableState holders owned by the caller. This class only reads them
 * when a button is clicked.
 */
package br.com.qualalia.email

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ComposeScreenItemContent(
    private val picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val busy: Boolean,
    private val onSend: (String, String, String, String, String, List<Uri>) -> Unit,
    private val to: MutableState<String>,
    private val cc: MutableState<String>,
    private val bcc: MutableState<String>,
    private val subject: MutableState<String>,
    private val body: MutableState<String>,
    private val colors: AppChromeColors,
    private val attachments: MutableState<List<Uri>>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // Navigation bar padding keeps both buttons above the system navigation bar, and equal
        // weights give each button half the width.
        Row(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
        // The wildcard MIME filter lets the user pick files of any type, and this button stays
        // enabled even while busy.
        OutlinedButton(
            onClick = { picker.launch(arrayOf("*/*")) },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(28.dp)
        ) {
            AttachButtonContent(colors)
        }
        // The values are read at click time, so the latest edits are sent, and disabling the
        // button while busy blocks repeat sends.
        Button(
            onClick = { onSend(to.value, cc.value, bcc.value, subject.value, body.value, attachments.value) },
            modifier = Modifier.weight(1f),
            enabled = !busy,
            shape = RoundedCornerShape(28.dp)
        ) {
            SendButtonContent(busy)
        }
        }
    }
}
