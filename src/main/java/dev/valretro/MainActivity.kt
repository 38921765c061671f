/*
 * A full-screen activity that keeps the display on, hides the system bars and hands the container
 * and itself to AppRoot for the Compose UI. While the activity is started, three loops refresh the
 * repository on their own intervals. Through DeviceControls it publishes the time of the last
 * touch, dims the window and turns a home-screen alias component on or off.
 */
package dev.valretro

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import dev.valretro.ui.AppRoot
import dev.valretro.ui.DeviceControls
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity(), DeviceControls {
    /**
     * This starts at creation time rather than zero, so idle time is measured from launch.
     * elapsedRealtime counts from boot.
     */
    private val touches = MutableStateFlow(SystemClock.elapsedRealtime())
    override val lastTouch: StateFlow<Long> = touches.asStateFlow()

    // Enabling this alias component lets the app act as the device's home screen.
    private val homeAlias by lazy {
        // For this package this resolves to "dev.valretro.HomeAlias".
        ComponentName(this, "${MainActivity::class.java.name.substringBeforeLast('.')}.HomeAlias")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemBars()

        val container = appContainer

        // Periodic repository refreshes, active only while the activity is started.
        lifecycleScope.launch {
            // The three loops are cancelled when the activity stops and start again on every
            // return to STARTED, so each one refreshes at once on resume.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { while (true) { container.repository.syncIfStale(); delay(POLL_INTERVAL_MS) } }
                launch { while (true) { container.repository.refreshScores(); delay(SCORE_INTERVAL_MS) } }
                launch { while (true) { container.repository.refreshWeather(); delay(WEATHER_INTERVAL_MS) } }
            }
        }

        setContent { AppRoot(container, this) }
    }

    private companion object {
        /**
         * Two minutes is 120,000 ms, and the weather interval of 15 minutes is 900,000 ms.
         */
        const val POLL_INTERVAL_MS = 2 * 60_000L
        const val SCORE_INTERVAL_MS = 2 * 60_000L
        const val WEATHER_INTERVAL_MS = 15 * 60_000L
    }

    // Record the time of every touch.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The time is set before delegating, so every touch counts whether or not a view consumes
        // it.
        touches.value = SystemClock.elapsedRealtime()
        return super.dispatchTouchEvent(ev)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars that a swipe or a dialog revealed are hidden again once focus comes back.
        if (hasFocus) hideSystemBars()
    }

    override fun setDimmed(dimmed: Boolean) {
        val lp = window.attributes
        // A brightness of 0.02 is close to the minimum and applies only to this window.
        // BRIGHTNESS_OVERRIDE_NONE hands control back to the system brightness, and the attributes
        // must be reassigned for the change to take effect.
        lp.screenBrightness = if (dimmed) 0.02f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = lp
    }

    /**
     * Only an explicit ENABLED state counts. The DEFAULT state reads as false.
     */
    override val isHomeApp: Boolean
        get() = packageManager.getComponentEnabledSetting(homeAlias) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    override fun setHomeApp(enabled: Boolean) {
        val state = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        // DONT_KILL_APP keeps this process running while the component state changes.
        packageManager.setComponentEnabledSetting(homeAlias, state, PackageManager.DONT_KILL_APP)
        // Enabling also opens the system home-app settings so the user can pick this app.
        // runCatching swallows the failure on devices without that screen.
        if (enabled) runCatching { startActivity(Intent(Settings.ACTION_HOME_SETTINGS)) }
    }

    private fun hideSystemBars() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // A swipe shows the bars only briefly before they hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }
}
