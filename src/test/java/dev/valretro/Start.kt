/*
 * A single Robolectric smoke test on a 1280 by 800 dp landscape screen. It starts the app the way
 * a launcher would, checks the welcome screen and that the logo and the four Outfit fonts load
 * from the app's resources, and prints the semantics tree. The rule is createEmptyComposeRule
 * because ActivityScenario starts the activity itself; the rule only reaches its Compose content.
 */
package dev.valretro

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's start here: launches MainActivity through the launcher intent and prints the screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun launch() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // !! fails the test if the package declares no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // use closes the scenario, and so the activity, when the block ends.
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.onNodeWithText("Welcome to Kiwi Calendar").assertExists()
            compose.onNodeWithText("Get started").assertExists()
            // The logo and the Outfit fonts come from the app's own resources.
            assertNotNull(ResourcesCompat.getDrawable(context.resources, R.drawable.ic_logo, null))
            listOf(R.font.outfit_light, R.font.outfit_regular, R.font.outfit_medium, R.font.outfit_semibold)
                .forEach { assertNotNull(ResourcesCompat.getFont(context, it)) }
            // The printed tree goes to standard output, for reading the screen's semantics in the
            // test log.
            println(compose.onRoot().printToString())
        }
    }
}
