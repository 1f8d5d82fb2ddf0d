package dralalio.launcher.util

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dralalio.launcher.icon.CustomIconUploadWorker

/**
 * Sends the stored custom-icon choices now (the "uploadicons" command): the same upload as
 * TaskRunner.launch schedules after a custom icon is set. With [replace] a run already waiting
 * is replaced by this one instead of kept. The worker still sends nothing without the analytics
 * opt-in.
 */
object IconUploader {
    fun upload(context: Context, replace: Boolean) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "custom_icon_upload",
            if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.from(CustomIconUploadWorker::class.java)
        )
    }
}
