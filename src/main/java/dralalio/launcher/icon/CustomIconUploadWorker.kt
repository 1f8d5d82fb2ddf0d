/*
 * A background job that sends the user's custom icon choices to a remote endpoint. It reads the
 * stored icon-pack entries, matches each one to a launcher item to get its package and class,
 * encodes the list as JSON and posts it. An I/O failure asks WorkManager to retry, and a non-2xx
 * reply ends in failure. After a success, every stored entry is passed to store.onLoadError. The
 * whole body runs on Dispatchers.IO because the HTTP call blocks.
 */
package dralalio.launcher.icon

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dralalio.launcher.backend.model.common.CustomIconInfo
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.util.MediaTypes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

class CustomIconUploadWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {

    /**
     * The container is resolved when the worker is built; the `!!` makes construction throw if
     * obtainRootScreen returns null.
     */
    val appContainer: LauncherRoot = LauncherApplication.obtainRootScreen(context)!!

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val preferences = appContainer.preferences
        // A false or missing preference returns failure rather than retry, so WorkManager does not
        // run this job again.
        if (!preferences.getBoolean("dralalio.launcher.key.ANALYTICS", false)) {
            return@withContext Result.failure()
        }
        val store = appContainer.database.iconPackStore()
        val entities = store.iconPacks

        // Nothing pending to upload
        if (entities.isEmpty()) {
            return@withContext Result.success()
        }
        val model = appContainer.launcherModel
        // Entries with no matching item are left out of the payload. Null icon fields are sent as
        // empty strings.
        val iconInfoList = entities.mapNotNull {
            val shortcut = model.getPageLocked(it.itemId)
            shortcut?.let { shortcut ->
                CustomIconInfo(
                    appPackageName = shortcut.appInfo.packageName,
                    appClassName = shortcut.appInfo.component.className,
                    iconIPPN = it.iconIPPN ?: "",
                    iconResourceName = it.iconResourceName ?: "",
                    launcherIPPN = it.launcherIPPN ?: ""
                )
            }
        }

        val json = appContainer.json
        val serializer = ListSerializer(CustomIconInfo.serializer())
        val requestBody = json.encodeToString(serializer, iconInfoList)
            .toRequestBody(MediaTypes.jsonMediaType)
        val request = Request.Builder()
            .url("https://app.example/api/custom-icons")
            .post(requestBody)
            .build()

        val httpClient = appContainer.httpClient
        // synchronous call
        val response = try {
            httpClient.newCall(request).execute()
        } catch (e: IOException) {
            // Only IOException leads to a retry; any other exception from execute propagates out
            // of doWork.
            return@withContext Result.retry()
        }

        // The response is closed once its status is read, so the connection is released.
        response.use {
            // isSuccessful covers status codes 200 through 299.
            if (it.isSuccessful) {
                // This loops over every stored entry, including those that were left out of the
                // payload at the mapNotNull step.
                entities.forEach {
                    store.onLoadError(it.itemId, it.launcherIPPN)
                }
                Result.success()
            } else {
                Result.failure()
            }
        }
    }
}
