package app.purchase

import android.widget.SeekBar

/**
 * Seek bar listener supporting a lambda expression: user progress changes are passed with
 * `false`, the final progress when tracking stops is passed with `true`.
 */
inline fun SeekBar.setSeekBarListener(
    crossinline onProgressChanged: (progress: Int, trackingStopped: Boolean) -> Unit) {
    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Progress set from code is not reported. Only user drags reach the callback.
            if (fromUser) {
                onProgressChanged.invoke(progress, false)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        // The final progress is delivered with true even if it did not change during the drag.
        override fun onStopTrackingTouch(seekBar: SeekBar) =
            onProgressChanged.invoke(seekBar.progress, true)
    })
}
