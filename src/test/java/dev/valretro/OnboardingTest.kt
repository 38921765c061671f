package dev.valretro

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1 and 2: the first-run steps, and pairing in the Server step. */
class OnboardingTest : AppTest() {
    private fun connect(token: String) {
        launch()
        compose.onNodeWithText("Get started").performClick()
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        // Only the scheme is removed, leaving host and port.
        compose.onNodeWithText("Server address").performTextInput(stub.url.removePrefix("http://"))
        compose.onNodeWithText("Pairing token").performTextInput(token)
        compose.onNodeWithText("Connect").performClick()
    }

    @Test fun firstRunPairsWalksEveryStepAndOpensTheCalendar() {
        connect(stub.token)
        waitForText("Connected to ${stub.url}")
        // The household name was never typed, so it comes from the server during pairing.
        assertEquals("The Parkers", container.settings.value.householdName)
        compose.onNodeWithText("Continue").assertIsEnabled().performClick()
        compose.onNodeWithText("Where are you?").assertExists()
        // Back from the location step returns to the server step, and the pairing is kept.
        compose.onNodeWithText("Back").performClick()
        compose.onNodeWithText("Connect to your server").assertExists()
        // Each Continue advances exactly one step, in this order, ending at Ready.
        listOf("Where are you?", "Pick your teams", "Add photos", "When should photos play?", "Ready").forEach {
            compose.onNodeWithText("Continue").performClick()
            compose.onNodeWithText(it).assertExists()
        }
        compose.onNodeWithText("Open the calendar").performClick()
        waitForText("Soccer practice")
        // The onboarded flag is set only once the last step opens the calendar.
        assertTrue(container.settings.value.onboarded)
        // Only "Good" is matched, because the rest of the greeting depends on the time of day.
        compose.onNodeWithText("Good", substring = true).assertExists()
    }

    @Test fun aRejectedTokenIsShownAndNothingIsSaved() {
        connect("wrong")
        waitForText("Couldn't reach the server: The access token was rejected")
        // A rejected token leaves isPaired false and keeps Continue disabled.
        assertFalse(container.settings.value.isPaired)
        compose.onNodeWithText("Continue").assertIsNotEnabled()
    }
}

/** Job 2: a server that has not finished its own setup is not paired with. */
class UnfinishedServerTest : AppTest({ it.replace("\"setupComplete\": true", "\"setupComplete\": false") }) {
    @Test fun aServerStillInSetupIsNotSaved() {
        launch()
        compose.onNodeWithText("Get started").performClick()
        // Here the full URL, scheme included, is typed into the address field.
        compose.onNodeWithText("Server address").performTextInput(stub.url)
        compose.onNodeWithText("Pairing token").performTextInput(stub.token)
        compose.onNodeWithText("Connect").performClick()
        waitForText("That server hasn't finished its first-time setup yet", substring = true)
        assertFalse(container.settings.value.isPaired)
    }
}
