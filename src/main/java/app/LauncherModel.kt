package app

/** The in-memory model of the launcher's items; model/WorkspaceModel is its implementation. */
typealias LauncherModel = model.WorkspaceModel
