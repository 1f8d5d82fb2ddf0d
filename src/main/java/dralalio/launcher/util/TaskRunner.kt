package dralalio.launcher.util

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dralalio.launcher.icon.CustomIconUploadWorker

/** Starts the launcher's background work. */
object TaskRunner {

    /**
     * Schedules the upload of the custom icons stored since the last run
     * ([CustomIconUploadWorker]); a run already waiting is kept.
     */
    fun launch(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "custom_icon_upload",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.from(CustomIconUploadWorker::class.java)
        )
    }
}
