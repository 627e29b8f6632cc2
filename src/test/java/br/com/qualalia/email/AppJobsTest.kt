package br.com.qualalia.email

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import br.com.qualalia.email.data.LocalAccountStore
import br.com.qualalia.email.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each job of the app, run from MainActivity against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val stand = StandIns.start()

    @Before
    fun users() {
        StandIns.reset()
        StandIns.createUser(ANA, PASSWORD)
    }

    private fun settle(rounds: Int = 1) = repeat(rounds) {
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
        compose.waitForIdle()
    }

    private fun waitFor(text: String, timeoutMs: Long = 20_000): SemanticsNodeInteraction {
        val end = System.currentTimeMillis() + timeoutMs
        while (compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "'$text' never shown" }
            settle()
        }
        return compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)[0]
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { settle(12) }

    @Test
    fun startsToTheListOfferingToAddAnAccount() {
        launch()
        waitFor("Todas as caixas")
        waitFor("Adicionar conta").performClick()
        waitFor("Senha")
    }

    @Test
    fun addsAnAccountAndShowsItsInbox() {
        StandIns.deliver(ANA, "bia@example.com", "Primeira", "Ola")
        launch()
        waitFor("Adicionar conta").performClick()
        compose.onNodeWithText("E-mail").performTextInput(" Ana@Example.com ")
        compose.onNodeWithText("Senha").performTextInput(PASSWORD)
        compose.onNodeWithText("Nome").performTextInput("Ana")
        compose.onNodeWithText("Entrar").performClick()
        waitFor("Primeira")
        assertEquals(listOf(ANA), LocalAccountStore(app).load().map { it.email })
        assertEquals(setOf(ANA), stand.server.devices.keys)
    }

    companion object {
        const val ANA = "ana@example.com"
        const val PASSWORD = "segredo"
    }
}
