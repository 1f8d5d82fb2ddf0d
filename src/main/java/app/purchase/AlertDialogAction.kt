package app.purchase

import dralalio.launcher.dialog.SimpleSelectionItem

/** A dialog described by filling in a dialog builder. */
interface AlertDialogAction : (SimpleSelectionItem.DialogBuilder) -> Unit
