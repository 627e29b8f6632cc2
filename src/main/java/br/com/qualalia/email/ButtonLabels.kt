/*
 * Supplies the text labels for the reader and compose buttons. Each is tinted with the chrome's
 * accent text color, except the delete label. The labels only draw text, and clicking and enabling
 * belong to the buttons that host them.
 */
package br.com.qualalia.email

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ReplyButtonLabel(colors: AppChromeColors) {
    Text(text = "Responder", color = colors.accentText)
}

@Composable
internal fun ReplyAllButtonLabel(colors: AppChromeColors) {
    Text(text = "Responder a todos", color = colors.accentText)
}

@Composable
internal fun ForwardButtonLabel(colors: AppChromeColors) {
    Text(text = "Encaminhar", color = colors.accentText)
}

/**
 * Takes no color parameter, so it inherits the hosting button's content color.
 */
@Composable
internal fun DeleteButtonLabel() {
    Text(text = "Excluir")
}

@Composable
internal fun MoveButtonLabel(colors: AppChromeColors) {
    Text(text = "Mover", color = colors.accentText)
}

@Composable
internal fun MarkSeenButtonLabel(colors: AppChromeColors) {
    Text(text = "Marcar como lida", color = colors.accentText)
}

@Composable
internal fun MarkUnseenButtonLabel(colors: AppChromeColors) {
    Text(text = "Marcar como nao lida", color = colors.accentText)
}

@Composable
internal fun AttachButtonContent(colors: AppChromeColors) {
    Text(text = "Anexar", color = colors.accentText)
}

// While busy the label says so; the button itself is disabled by the caller.
@Composable
internal fun SendButtonContent(busy: Boolean) {
    Text(text = if (busy) "Enviando..." else "Enviar")
}
