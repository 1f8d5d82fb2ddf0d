/*
 * Shows a confirmation sheet for a pin-item request taken from the launching intent, which is
 * either a shortcut or an app widget. onCreate stores the request, picks a layout by request type,
 * fills in the label and icon, and fades in a scrim that closes the sheet when tapped. On the
 * positive button a shortcut is accepted at once. A widget is instead handed to widgets2 with this
 * activity as its callback, so onWidgetEvent accepts it later with the new widget id. Every later
 * step reads pinItemRequest with !!, so each one relies on onCreate having stored a non-null
 * request first.
 */
package dralalio.launcher.shortcut

import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.content.pm.LauncherApps.PinItemRequest
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import app.purchase.GrayscaleBitmapDrawable
import common.ViewAnimator
import common.reportError

import dralalio.launcher.R
import dralalio.launcher.dialog.ScreenKind
import dralalio.launcher.ui.ImmersiveLauncherActivity
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.WidgetManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddItemActivity : ImmersiveLauncherActivity(), View.OnClickListener, WidgetManager.WidgetCallback {

    override val priority: ScreenKind
        get() = ScreenKind.NONE

    /**
     * Assigned only in onCreate, and only after the null check has passed.
     */
    private var pinItemRequest: PinItemRequest? = null
    /**
     * Created on each positive click for a widget request; onWidgetEvent puts the widget id into
     * it and passes it to accept.
     */
    private var widgetOptions: Bundle? = null
    /**
     * Set once a widget id arrives, so that the next onPause closes this sheet.
     */
    private var widgetBound: Boolean = false

    override val extraFlags: Int
        get() = 512

    override fun isReady(): Boolean {
        // An invalid request is reported and the activity finishes, so callers get false.
        if (pinItemRequest!!.isValid) {
            return true
        } else {
            RuntimeException("Pin request invalid").reportError(this)
            finish()
        }

        return false
    }

    override val container: ViewGroup
        get() = TODO()

    /**
     * Reached through the callback that onClick passes to requestCreateWidget.
     */
    override fun onWidgetEvent(id: Int) {
        widgetBound = true

        // If no positive click has created widgetOptions, the put is skipped and accept receives
        // null.
        widgetOptions?.putInt(EXTRA_APPWIDGET_ID, id)
        pinItemRequest!!.accept(widgetOptions)
        LauncherUtil.startOwnLauncherWithFade(this)
    }

    override fun onClick(v: View?) {
        v ?: return

        when (v.id) {
            R.id.button_positive -> {
                val request = pinItemRequest!!

                when (val requestType = request.requestType) {
                    PinItemRequest.REQUEST_TYPE_SHORTCUT -> {
                        // Validity is checked again at click time, not only in isReady, and a
                        // failure closes the sheet instead of accepting.
                        if (request.isValid) {
                            request.accept()
                            LauncherUtil.startOwnLauncherWithFade(this)
                        } else {
                            RuntimeException("Pin request invalid").reportError(this)
                            finish()
                        }
                    }

                    PinItemRequest.REQUEST_TYPE_APPWIDGET -> {
                        // A new bundle on every click means options from an earlier attempt do not
                        // carry over.
                        widgetOptions = Bundle()

                        // The result does not come back here but through onWidgetEvent, because
                        // this activity is the callback.
                        launcher.widgets2.requestCreateWidget(
                            request.getAppWidgetProviderInfo(this),
                            activity = this,
                            allowDialog = false,
                            callback = this,
                            bundle = widgetOptions
                        )
                    }

                    else -> throw SwitchCaseException(requestType)
                }
            }

            R.id.button_negative -> finish()

            else -> throw SwitchCaseException(v.id)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no request, the activity reports the error and finishes before any theme or layout
        // is set.
        val request = LauncherUtil.getPinItemRequest(intent)

        if (request == null) {
            RuntimeException("Pin item request null").reportError(this)
            finish()
            return
        }

        pinItemRequest = request
        // The theme is applied before setContentView so that the inflated views pick it up.
        setTheme(launcher.themeProvider.theme)

        // An unknown request type is reported and the activity finishes, so the later when only
        // sees the two handled types.
        val layout = when (val requestType = request.requestType) {
            PinItemRequest.REQUEST_TYPE_SHORTCUT -> R.layout.add_item_activity_shortcut
            PinItemRequest.REQUEST_TYPE_APPWIDGET -> R.layout.add_item_activity_widget

            else -> {
                SwitchCaseException(requestType).reportError(this)
                finish()
                return
            }
        }

        setContentView(layout)

        val iconImageView = findViewById<AppCompatImageView>(R.id.icon_image_view)
        val headerTextView = findViewById<TextView>(R.id.header_text_view)
        val contentTextView = findViewById<TextView>(R.id.content_text_view)
        val positiveButton = findViewById<TextView>(R.id.button_positive)
        val negativeButton = findViewById<TextView>(R.id.button_negative)

        positiveButton.setOnClickListener(this)
        negativeButton.setOnClickListener(this)
        headerTextView.text = getString(R.string.app_options_add_to_home_screen)

        // Tapping the scrim dismisses the sheet like the negative button; its fade-in starts after
        // a 300 ms delay.
        findViewById<View>(R.id.scrim).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    finish()
                }
            })

            ViewAnimator
                .animateFadeIn(this)
                .setStartDelay(300L)
                .run {
                    start()
                }
        }

        when (val requestType = pinItemRequest!!.requestType) {
            PinItemRequest.REQUEST_TYPE_SHORTCUT -> {
                val shortcut = PlatformShortcut(
                    launcher, launcher.appLoader, pinItemRequest!!.shortcutInfo
                )

                contentTextView.text = shortcut.shortcutKey

                // The shortcut is passed to AddItemIconCoroutine as a lambda, and icon loading
                // runs in a coroutine so onCreate does not wait for it.
                launch {
                    AddItemIconCoroutine({ shortcut }, iconImageView)()
                }
            }

            PinItemRequest.REQUEST_TYPE_APPWIDGET -> {
                val info = pinItemRequest!!.getAppWidgetProviderInfo(this)

                launch {
                    // Preview and label are loaded on the IO dispatcher; the views are then set
                    // after withContext returns.
                    val (drawable, label) = withContext(Dispatchers.IO) {
                        var drawable: Drawable? = null

                        // Prefer a rendered preview of the request's remote views, then the provider's preview image
                        LauncherUtil.getPreviewRemoteViews(pinItemRequest!!)?.run {
                            drawable = LauncherUtil.renderWidgetPreview(
                                launcher, this@AddItemActivity, this, info, 0
                            )?.let {
                                GrayscaleBitmapDrawable(it)
                            }

                            // If rendering the remote views yields no bitmap, the provider's
                            // preview image is used.
                            if (drawable == null) {
                                drawable = info.loadPreviewImage(this@AddItemActivity, 0)
                            }
                        } ?: run {
                            // This branch runs only when the request offers no preview remote
                            // views.
                            drawable = info.loadPreviewImage(this@AddItemActivity, 0)
                        }

                        if (drawable == null) {
                            // The provider icon is the last fallback when neither a rendered
                            // preview nor a preview image exists.
                            drawable = info.loadIcon(this@AddItemActivity, 0)
                        }

                        val label = info.loadLabel(packageManager)

                        Pair(drawable, label)
                    }

                    iconImageView.setImageDrawable(drawable)
                    contentTextView.text = label
                }
            }

            else -> throw SwitchCaseException(requestType)
        }
    }

    override fun onPause() {
        super.onPause()

        // Leaving the sheet after a widget was bound finishes it; before binding, pausing keeps it
        // open.
        if (widgetBound) {
            finish()
        }
    }
}
