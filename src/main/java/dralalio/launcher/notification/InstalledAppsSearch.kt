/*
 * Returns whatever the model's getVisiblePages yields, with nothing added.
 */
package dralalio.launcher.notification

import app.purchase.LauncherModel

fun InstalledAppsSearch(model: LauncherModel) = model.getVisiblePages()
