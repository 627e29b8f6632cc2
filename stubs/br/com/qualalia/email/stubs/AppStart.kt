// The start, not a test (the normal test run takes only *Test classes): starts the stand-ins (StandIns) with one mail
// user whose e-mail and password are the command's input, delivers two messages to it, launches MainActivity under
// Robolectric (the stand-in for the device) and prints the texts on the screen. Command: see the README.
package br.com.qualalia.email.stubs

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import br.com.qualalia.email.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val email = System.getProperty("start.email").orEmpty()
        val password = System.getProperty("start.password").orEmpty()
        require(email.isNotBlank() && password.isNotBlank()) {
            "Usage: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.email=EMAIL -Dstart.password=PASSWORD"
        }
        val standIns = StandIns.start()
        standIns.createUser(email, password)
        standIns.deliver(email, "boas-vindas@example.com", "Bem-vindo", "Sua caixa de entrada esta pronta.")
        standIns.deliver(email, "agenda@example.com", "Reuniao amanha", "A reuniao comeca as 10h.")
        println("Mail user $email: IMAP ${StandIns.HOST}:${standIns.greenMail.imap.port}, SMTP ${StandIns.HOST}:${standIns.greenMail.smtp.port}, 2 messages in INBOX")
        ActivityScenario.launch(MainActivity::class.java).use {
            repeat(6) { // past the splash (~1 s) and whatever the first screen loads in the background
                compose.mainClock.advanceTimeBy(500)
                // Robolectric runs main-looper tasks due within 500 ms of its simulated clock
                // without really waiting, unlike a device; the sleep gives background threads real
                // time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                Thread.sleep(250)
                compose.waitForIdle()
            }
            println("---- screen ----")
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
            println("----------------")
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[field] $it") }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[icon] $it") }
        node.children.forEach(::printTexts)
    }
}
