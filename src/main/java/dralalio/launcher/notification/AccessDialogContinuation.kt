/*
 * Extension on NotificationDialogFactory that suspends while the given app's icon loads
 * asynchronously.
 */
package dralalio.launcher.notification

import common.AppInfo

internal suspend fun NotificationDialogFactory.AccessDialogContinuation(appInfo: AppInfo) {
    appInfo.loadIconAsync()
}
