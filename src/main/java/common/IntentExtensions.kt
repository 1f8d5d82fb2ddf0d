package common

import android.content.Intent

/**
 * Starts the intent's activity as the root of a fresh task; with [taskOnHome] that task returns
 * to the home screen when left.
 */
fun Intent.withNewTaskFlags(taskOnHome: Boolean = true): Intent {
    // CLEAR_TASK only takes effect together with NEW_TASK.
    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    if (taskOnHome) {
        addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME)
    }
    return this
}
