/*
 * Inflater factory that asks the host activity's delegate to create each view, then passes any
 * TextView's typeface through the settings' applyCustomFont. install attaches it to the activity's
 * LayoutInflater only when no factory has been set yet.
 */
package dralalio.launcher.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import dralalio.launcher.util.LauncherUtil
import androidx.core.view.LayoutInflaterCompat

/**
 * Inflater factory that lets the activity's delegate create the views and then
 * applies the launcher's custom font to every inflated [TextView].
 */
class TextViewFontFactory(
        private val host: BaseActivity
) : LayoutInflater.Factory2 {

    /**
     * The host's delegate must implement Factory2, or this cast fails when the factory is
     * constructed.
     */
    private val delegateFactory = host.delegate as LayoutInflater.Factory2
    private val fontProvider by LauncherUtil.lazyNone {
        host.component.settings
    }

    private fun View.setCustomizedFont() {
        // Other views are returned untouched. Buttons extend TextView, so they get the custom font
        // too.
        if (this is TextView) {
            val originalTypeface = typeface
            val customizedTypeface = fontProvider.applyCustomFont(originalTypeface)
            typeface = customizedTypeface
        }
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        // A null result is passed back unchanged. The inflater then creates the view itself, and
        // that view does not get the custom font.
        return delegateFactory.onCreateView(name, context, attrs)?.apply {
            setCustomizedFont()
        }
    }

    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        return delegateFactory.onCreateView(parent, name, context, attrs)?.apply {
            setCustomizedFont()
        }
    }

    companion object {
        fun install(activity: BaseActivity) {
            val inflater = LayoutInflater.from(activity)
            // A LayoutInflater accepts a factory only once and throws on a second set, so an
            // existing factory is left in place.
            if (inflater.factory == null) {
                LayoutInflaterCompat.setFactory2(inflater, TextViewFontFactory(activity))
            } else {
                val factory = inflater.factory2
                val customizedFactory = factory is TextViewFontFactory
            }
        }
    }

}
