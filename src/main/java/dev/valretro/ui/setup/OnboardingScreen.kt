/*
 * Runs a first-run walkthrough as one composable that keeps a saved step index into Step.entries
 * and shows a page for the current step. The current page scrolls between a progress header and a
 * fixed row of buttons. Back and Continue move the index by one, and Continue stays disabled on
 * the server step until settings report pairing. On the finish step the button saves the onboarded
 * flag and starts a repository sync. Welcome and Page are the shared layouts the steps render
 * into.
 */
package dev.valretro.ui.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.valretro.R
import dev.valretro.data.AppContainer
import dev.valretro.ui.DeviceControls

/** First-run walkthrough: server pairing → weather → sports → photos → display. */
@Composable
fun OnboardingScreen(container: AppContainer, device: DeviceControls) {
  // Collecting settings here recomposes the screen when pairing completes, so canAdvance can turn
  // true without leaving the server step.
  val settings by container.settings.flow.collectAsStateWithLifecycle()
  // rememberSaveable keeps the step index through configuration changes, so rotating the device
  // does not restart the walkthrough.
  var step by rememberSaveable { mutableIntStateOf(0) }
  val steps = Step.entries
  // Indexing is only valid while step stays inside the bounds of Step.entries, and the buttons
  // below move it by one at a time.
  val current = steps[step]
  // Only the server step is gated: on Server with isPaired false, Continue is disabled, and every
  // other step can always advance.
  val canAdvance = current != Step.Server || settings.isPaired

  // imePadding keeps the content above the on-screen keyboard, which matters when a section takes
  // text input.
  Box(
    Modifier
      .fillMaxSize()
      .background(MaterialTheme.colorScheme.background)
      .safeDrawingPadding()
      .imePadding(),
    contentAlignment = Alignment.TopStart,
  ) {
    // The column is capped at 820dp and centred, so on a wide screen it stays readable rather than
    // stretching.
    Column(
      Modifier
        .align(Alignment.TopCenter)
        .widthIn(max = 820.dp)
        .fillMaxSize()
        .padding(horizontal = 32.dp, vertical = 28.dp),
    ) {
      // The counter divides by lastIndex, not size. With seven entries, step 3 reads "Step 3 of 6"
      // and the bar sits at 3 / 6 = 0.5.
      if (current != Step.Welcome) {
        Text(
          "Step $step of ${steps.lastIndex}",
          style = MaterialTheme.typography.labelLarge,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        LinearProgressIndicator(
          progress = { step / steps.lastIndex.toFloat() },
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 24.dp),
        )
      }

      // weight(1f) gives the page all leftover height, so the button row stays at the bottom while
      // long sections scroll.
      Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        when (current) {
          Step.Welcome -> Welcome()
          // Pairing done inside ServerSection is what sets settings.isPaired, which enables
          // Continue for this step.
          Step.Server -> Page(
            "Connect to your server",
            "The Kiwi Calendar server runs in Docker on a computer at home. It brings " +
              "in photos, scores, and shared calendars, and it's where your phone sends " +
              "new events.",
          ) { ServerSection(container) }
          Step.Weather -> Page(
            "Where are you?",
            "The forecast shows on the calendar and while photos play. You can skip " +
              "this and add it later.",
          ) { WeatherSection(container) }
          Step.Teams -> Page(
            "Pick your teams",
            "Scores for these teams appear while photos are showing. You can skip this " +
              "and add teams later.",
          ) { SportsSection(container) }
          Step.Photos -> Page(
            "Add photos",
            "Photos play when nobody is using the calendar. Use your phone to choose them.",
          ) { PhotosSection(container) }
          Step.Display -> Page(
            "When should photos play?",
            "Tap the screen any time to get back to the calendar.",
          ) { DisplaySection(container) }
          Step.Finish -> Page(
            "Ready",
            "To add events from your phone later, tap From phone on the calendar and " +
              "scan the code.",
          ) { HomeSection(device) }
        }
      }

      // The navigation row sits outside the scrolling column, so its buttons are always visible.
      Row(Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        if (step > 0) {
          // Back is shown only when step is above zero, so the index never goes negative.
          TextButton(onClick = { step-- }) { Text("Back") }
        }
        // The weighted spacer keeps the main button at the right edge even when Back is hidden.
        Spacer(Modifier.weight(1f))
        Button(
          onClick = {
            if (current == Step.Finish) {
              // The onboarded flag is saved before the sync starts. On this step the button does
              // not change step.
              container.settings.update { it.copy(onboarded = true) }
              container.repository.launchSync()
            } else {
              step++
            }
          },
          enabled = canAdvance,
        ) {
          Text(
            when (current) {
              Step.Welcome -> "Get started"
              Step.Finish -> "Open the calendar"
              else -> "Continue"
            },
          )
        }
      }
    }
  }
}

/**
 * Shows the static intro page: a logo, a greeting and a numbered preview of what the walkthrough
 * covers.
 */
@Composable
private fun Welcome() {
  Column(Modifier.padding(top = 48.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
    // The logo is decorative, so its null contentDescription keeps screen readers from announcing
    // it.
    Icon(
      painterResource(R.drawable.ic_logo),
      contentDescription = null,
      modifier = Modifier.size(88.dp),
      tint = MaterialTheme.colorScheme.primary,
    )
    Text("Welcome to Kiwi Calendar", style = MaterialTheme.typography.displaySmall)
    Text(
      "This takes about five minutes. Have your phone nearby and the Kiwi Calendar " +
        "server running.",
      style = MaterialTheme.typography.titleMedium,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(8.dp))
    // The numbering comes from the zero-based index plus one, so the first entry shows "1.".
    listOf(
      "Connect to the server",
      "Add your local weather",
      "Pick the teams you follow",
      "Choose photos from Google Photos",
      "Decide when photos play",
    ).forEachIndexed { i, s -> Text("${i + 1}.  $s", style = MaterialTheme.typography.bodyLarge) }
  }
}

/**
 * Lays out each step the same way: a headline title, a muted body text, then the section content
 * the caller passes in.
 */
@Composable
private fun Page(title: String, body: String, content: @Composable () -> Unit) {
  Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
    Text(title, style = MaterialTheme.typography.headlineMedium)
    Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
    Spacer(Modifier.height(8.dp))
    content()
  }
}
