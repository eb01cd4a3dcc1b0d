/*
 * Handles failures of the backup snapshots flow; returning without emitting lets the flow complete
 * normally, while rethrowing cancellation lets the coroutine stop.
 */
package com.example.ui

import com.example.data.remote.CloudBackupSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelBackupsCatch {
    // Swallows listener errors; cancellation still propagates.
    suspend operator fun invoke(collector: FlowCollector<List<CloudBackupSnapshot>>, e: Throwable) {
        if (e is CancellationException) throw e
    }
}
