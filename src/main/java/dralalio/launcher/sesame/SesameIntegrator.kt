package dralalio.launcher.sesame

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.LruCache
import android.view.View

import app.purchase.ColorHelper

import dralalio.launcher.R
import dralalio.launcher.dialog.SimpleSelectionItem.DialogBuilder
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.util.UrlLauncher

import java.lang.ref.WeakReference

internal class SesameIntegrator {

    companion object {
        // Creates the cache of Sesame items, holding at most 64 entries.
        private object SesameCacheHolder : Function0<LruCache<String, SesameShortcutItem>> {
            override fun invoke(): LruCache<String, SesameShortcutItem> = LruCache(64)
        }

        /**
         * Kept in the companion, so one cache is shared by all instances and is created on first
         * access.
         */
        private val sesameCache: LruCache<String, SesameShortcutItem> by lazy(SesameCacheHolder)
    }

    // Fills the Sesame integration dialog.
    private inner class SesameDialogConfig(
        private val context: Context,
        private val enabled: Boolean,
        private val showPermission: Boolean,
        private val integrationActive: Boolean,
        private val dialogRef: WeakReference<Any>,
    ) : (DialogBuilder) -> Unit {
        override fun invoke(builder: DialogBuilder) {
            builder.apply {
                setTitleRes(R.string.pref_sesame_integration)
                setSubtitleEnabled()
                setIconRes(R.drawable.sesame_x_niagara)

                // Both branches give a way to the help article: an inline link in the message
                // here, or a separate button in the other branch.
                if (isEdgeSupported()) {
                    val text = context.getText(R.string.sesame_integration_explanation)
                    val learnMoreSpan = LearnMoreSpan()
                    val message = SpannableStringBuilder().apply {
                        append(text)
                        append('\n')
                        // The span covers only the appended "learn more" text, so only that part
                        // of the message is clickable.
                        append(context.getText(R.string.button_learn_more), learnMoreSpan, 0)
                        // The permission note is added only when the integration is enabled and
                        // the permission hint is requested.
                        if (enabled && showPermission) {
                            append('\n')
                            append(context.getText(R.string.sesame_integration_permission))
                            append(' ')
                            append(context.getString(R.string.sesame_integration_search_gesture_enabled, context.getString(R.string.pref_search_gesture)))
                        }
                    }
                    setMessage(message, true)
                    if (enabled) {
                        if (integrationActive) {
                            // No click action is set, so this button leaves the state unchanged.
                            addButton(R.string.button_keep_enabled)
                        } else {
                            addButton(R.string.button_enable, onClick = EnableAction())
                        }
                    } else {
                        addFeatureToggle(launcher.createFeatureToggle(), false)
                    }
                } else {
                    setMessageRes(R.string.sesame_integration_explanation)
                    addButton(R.string.button_learn_more, onClick = HelpAction())
                }
                // The neutral button follows only integrationActive, whatever enabled is, so an
                // active integration can always be turned off here.
                if (integrationActive) {
                    setNeutralButton(R.string.button_disable, DisableAction())
                } else {
                    setNeutralButton(R.string.button_keep_disabled, ToggleAction())
                }
            }
        }

        private inner class LearnMoreSpan : ClickableSpan() {
            override fun onClick(widget: View) {
                UrlLauncher.openCustomTab(this@SesameDialogConfig.context, "https://help.app.example/article/20-sesame-integration")
            }

            /**
             * Overrides the span's look with a blue, underlined style so it reads as a link.
             */
            override fun updateDrawState(paint: TextPaint) {
                paint.color = ColorHelper.getColor(this@SesameDialogConfig.context, R.color.niagara_mid_blue)
                paint.isUnderlineText = true
            }
        }

        private inner class DisableAction : (SimpleDialogSheet, View) -> Unit {
            override fun invoke(dialog: SimpleDialogSheet, view: View) = showIntegrationDialog(false, dialogRef)
        }

        private inner class EnableAction : (SimpleDialogSheet, View) -> Unit {
            override fun invoke(dialog: SimpleDialogSheet, view: View) = showIntegrationDialog(true, dialogRef)
        }

        private inner class HelpAction : (SimpleDialogSheet, View) -> Unit {
            override fun invoke(dialog: SimpleDialogSheet, view: View) {
                UrlLauncher.openCustomTab(context, "https://help.app.example/article/20-sesame-integration")
            }
        }

        private inner class ToggleAction : (SimpleDialogSheet, View) -> Unit {
            /**
             * The flag is saved before the next screen opens, so that screen sees the choice
             * already recorded.
             */
            override fun invoke(dialog: SimpleDialogSheet, view: View) {
                if (enabled) {
                    savePermissionSeen(true)
                    showPermissionPrompt()
                } else {
                    savePromotionDismissed(true)
                    showProPromotion()
                }
            }
        }
    }
}
