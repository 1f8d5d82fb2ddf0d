/*
 * Reads an icon pack's drawables and categories out of another package's Resources. Single
 * drawables are looked up by name or id, and any failure gives null. loadIconList parses the
 * pack's "drawable" XML resource on the IO dispatcher. It resolves each item's drawable reference
 * and each category title with the private resolvers, emits icons in batches, and finishes with
 * the category list.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import app.purchase.AppUtils
import app.purchase.ErrorLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.xmlpull.v1.XmlPullParser

open class IconPackData(
        protected val context: Context,
        val resources: Resources,
        val packageName: String
) {

    private fun resolveDrawableId(resources: Resources, s: String?): Int {
        if (s != null) {
            return try {
                check(s.startsWith("@"))
                val s2 = s.substring(1)
                try {
                    s2.toInt()
                } catch (ex: NumberFormatException) {
                    // Trailing empty segments are dropped, so "@drawable/foo/" still gives two
                    // parts.
                    val s2split = s2.split('/').dropLastWhile { it.isEmpty() }.toTypedArray()
                    check(s2split.size >= 2)
                    resources.getIdentifier(s2split[1], s2split[0], packageName)
                }
            } catch (ex: IllegalStateException) {
                // Not a resource reference, treat it as a plain drawable name
                resources.getIdentifier(s, "drawable", packageName)
            }
        }
        return 0 // Not found
    }

    /**
     * A string without "@" is returned unchanged, and so is any reference whose lookup throws.
     */
    private fun resolveString(resources: Resources, s: String): String {
        return try {
            if (s.startsWith("@")) {
                val s2 = s.substring(1)
                try {
                    resources.getString(s2.toInt())
                } catch (ex: NumberFormatException) {
                    val s2split = s2.split('/').dropLastWhile { it.isEmpty() }.toTypedArray()
                    check(s2split.size >= 2)
                    resources.getString(resources.getIdentifier(s2split[1], s2split[0], packageName))
                } catch (ex: Resources.NotFoundException) {
                    // The fallback to a type/name lookup throws for a bare number, so the outer
                    // catch returns s.
                    val s2split = s2.split('/').dropLastWhile { it.isEmpty() }.toTypedArray()
                    check(s2split.size >= 2)
                    resources.getString(resources.getIdentifier(s2split[1], s2split[0], packageName))
                }
            } else {
                s
            }
        } catch (ex: Exception) {
            s // not a resource
        }
    }

    fun findDrawable(name: String): Drawable? {
        val id: Int
        try {
            id = resources.getIdentifier(name, "drawable", packageName)
        } catch (e: Exception) {
            AppUtils.logError(e)
            return null
        }

        // getIdentifier gives 0 when the name doesn't exist in the pack.
        return if (id != 0) {
            getDrawableById(id)
        } else null
    }

    fun getDrawableById(id: Int): Drawable? {
        return try {
            // With a null theme, theme attributes in the drawable are not resolved.
            resources.getDrawable(id, null)
        } catch (e: Resources.NotFoundException) {
            // Drawable not found
            null
        } catch (e: Exception) {
            AppUtils.logError(e)
            null
        }
    }

    /**
     * Icons carries one batch of resolved icons. Categories carries the full grouping and comes
     * once, after all batches.
     */
    sealed class IconListResult {
        class Icons(val icons: List<IconResource>) : IconListResult()
        class Categories(val categories: List<IconItemList>) : IconListResult()
    }

    fun loadIconList(): Flow<IconListResult> {
        return flow<IconListResult> {
            try {
                // A pack without this XML ends the flow with nothing emitted.
                val xmlPullParser = IconPackPicker.openXmlResource(context, resources, packageName, "drawable") ?: return@flow
                var currentList: IconItemList? = null
                val icons = mutableListOf<IconResource>()
                val list = mutableListOf<IconItemList>()
                while (xmlPullParser.next() != XmlPullParser.END_DOCUMENT) {
                    if (xmlPullParser.eventType != XmlPullParser.START_TAG)
                        continue

                    when (xmlPullParser.name ?: continue) {
                        "category" -> {
                            val name = xmlPullParser.getAttributeValue(null, "title")
                            // Later items are added to this category until the next "category"
                            // tag.
                            currentList = IconItemList(resolveString(resources, name))
                            list.add(currentList)
                        }
                        "item" -> {
                            val resolvedDrawableId = resolveDrawableId(resources, xmlPullParser.getAttributeValue(null, "drawable"))
                            // Items whose drawable can't be resolved are skipped entirely.
                            if (resolvedDrawableId != 0) {
                                val res = IconResource(this@IconPackData, resolvedDrawableId)
                                // Items before the first category go only into the flat icon list.
                                currentList?.addItem(res)
                                icons.add(res)
                                // Emit icons in batches
                                if (icons.size > 1000) {
                                    emit(IconListResult.Icons(ArrayList(icons)))
                                    icons.clear()
                                }
                            }
                        }
                    }
                }
                // The remainder is sent even when empty.
                emit(IconListResult.Icons(ArrayList(icons)))
                emit(IconListResult.Categories(list))
            } catch (e: Exception) {
                // A parse error stops the flow here: batches already sent stay delivered, but no
                // Categories result follows.
                ErrorLogger.reportError(e)
            }
        }.flowOn(Dispatchers.IO)
    }
}
