package app.purchase

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleSelectionItem
import dralalio.launcher.dialog.SimpleDialogSheet
import kotlinx.coroutines.launch

class PermissionManager {

    /**
     * Dialog content applied to a SimpleSelectionItem.DialogBuilder, shown when a permission was denied;
     * messageRes is the body text.
     */
    class PermissionDeniedDialog(
        private val manager: PermissionManager,
        private val messageRes: Int,
        private val permission: String
    ) : Function1<SimpleSelectionItem.DialogBuilder, Unit> {
        override fun invoke(builder: SimpleSelectionItem.DialogBuilder) {
            builder.setTitleRes(R.string.dialog_permission_required_title)
            builder.setMessageRes(messageRes)

            builder.setButtonResIds(
                right = R.string.button_grant_permission,
                right2 = GrantPermissionAction(this),
            )
            // Cancelling only dismisses the sheet and never requests the permission again.
            builder.setCancelAction(DismissDialogAction)
        }

        private object DismissDialogAction : Function2<SimpleDialogSheet, View, Unit> {
            override fun invoke(sheet: SimpleDialogSheet, view: View) {
                sheet.dismiss()
            }
        }

        private class GrantPermissionAction(
            private val dialog: PermissionDeniedDialog
        ) : Function2<SimpleDialogSheet, View, Unit> {
            override fun invoke(sheet: SimpleDialogSheet, view: View) {
                sheet.launch {
                    // Ask again; if the user blocked it for good, open the app settings instead
                    val state = dialog.manager.requestPermission(dialog.permission)
                    if (state == PermissionState.DENIED_FOREVER) {
                        dialog.manager.openAppSettingsInternal()
                    }
                    // The sheet is dismissed once the request finishes, whatever state it
                    // returned.
                    sheet.dismiss()
                }
            }
        }
    }
}
