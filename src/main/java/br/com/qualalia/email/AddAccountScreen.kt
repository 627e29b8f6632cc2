/*
 * Collects an email, a password and a display name in local state and hands them to onQuickSetup
 * when Entrar is pressed. The caller owns validation: while isValidating is true the button is
 * disabled and a spinner shows, so the form can't be submitted again until the caller resets the
 * flag.
 */
package br.com.qualalia.email

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Quick setup form. onQuickSetup gets email, password and name, in that order.
 */
@Composable
internal fun AddAccountScreen(
    modifier: Modifier,
    isValidating: Boolean,
    onQuickSetup: (String, String, String) -> Unit,
) {
    // Plain remember keeps typed values across recompositions but not after the screen leaves
    // composition.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    Column(modifier = modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = { Text("E-mail") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // PasswordVisualTransformation only masks what is drawn, and the state holds the real
        // text.
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("Senha") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            label = { Text("Nome") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Reads the three states at click time, so the latest input is sent as typed, untrimmed.
        // Empty fields are not checked here.
        Button(
            onClick = { onQuickSetup(email.value, password.value, name.value) },
            enabled = !isValidating,
        ) { Text("Entrar") }
        if (isValidating) {
            CircularProgressIndicator()
        }
    }
}
