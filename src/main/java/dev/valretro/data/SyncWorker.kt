/*
 * Runs the repository's sync in the background through WorkManager. It runs every 30 minutes while
 * a network is connected, and a failed sync asks WorkManager to try again.
 */
package dev.valretro.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dev.valretro.appContainer
import java.util.concurrent.TimeUnit

/** Background sync, so the calendar stays current while no activity runs its refresh loops. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * A false result from sync becomes Result.retry, so WorkManager runs the work again after its
     * backoff instead of waiting for the next 30-minute period.
     */
    override suspend fun doWork(): Result =
        if (applicationContext.appContainer.repository.sync()) Result.success() else Result.retry()

    companion object {
        const val NAME = "sync"

        /** Keeps one periodic request; scheduling again leaves the existing one in place. */
        fun schedule(context: Context) {
            // 30 minutes is above WorkManager's 15-minute minimum for periodic work, and the
            // CONNECTED constraint holds runs back while the device is offline.
            val request = PeriodicWorkRequestBuilder<SyncWorker>(30, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // Because the name is fixed and the policy is KEEP, calling schedule on every start
            // never resets the period or adds a second request.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
