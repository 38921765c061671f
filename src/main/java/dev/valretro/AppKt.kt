@file:JvmName("AppKt")

package dev.valretro

import android.content.Context
import dev.valretro.data.AppContainer

/**
 * Throws ClassCastException unless the application object is an App.
 */
val Context.appContainer: AppContainer
    get() = (applicationContext as App).container
