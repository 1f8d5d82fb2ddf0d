/*
 * Holds the launcher's wallpaper-derived colors and persists them in SharedPreferences under four
 * fixed keys. loadPalette is the entry point and reads the stored colors, treating 0 as unset.
 * When only the primary color is stored, it derives the other colors through fromPrimaryColor and
 * writes them back. It falls back to built-in resource colors when nothing usable is stored or
 * derivation fails. applyTo and loadPalette use the same keys, so what one writes the other reads.
 */
package app.purchase

import android.content.Context
import android.content.SharedPreferences
import androidx.core.graphics.ColorUtils
import app.purchase.ColorHelper.getColor
import dralalio.launcher.R

class WallpaperPalette private constructor(
        val primaryColor: Int,
        val titleTextColor: Int,
        val bodyTextColor: Int,
        val backgroundColor: Int,
) {
        /**
         * Writes the primary, text and background colors. The caller must apply or commit the
         * editor.
         */
        fun applyTo(editor: SharedPreferences.Editor) {
                editor.putInt("dralalio.launcher.key.WALLPAPER_PRIMARY_COLOR", primaryColor)
                        .putInt("dralalio.launcher.key.WALLPAPER_PRIMARY_TITLE_TEXT_COLOR", titleTextColor)
                        .putInt("dralalio.launcher.key.WALLPAPER_PRIMARY_BODY_TEXT_COLOR", bodyTextColor)
                        .putInt("dralalio.launcher.key.WALLPAPER_COLOR_PRIMARY_BACKGROUND", backgroundColor)
        }

        /**
         * The background color is not checked, so a palette with a zero background still counts as
         * valid.
         */
        fun isValid(): Boolean = primaryColor != 0 && titleTextColor != 0 && bodyTextColor != 0

        override fun toString(): String =
                "CP(1=$primaryColor, 2=$titleTextColor, 3=$bodyTextColor, 4=$backgroundColor)"

        companion object {
                private fun defaultPalette(context: Context): WallpaperPalette =
                        WallpaperPalette(
                                primaryColor = getColor(context, R.color.grey_100),
                                titleTextColor = getColor(context, R.color.grey_600),
                                bodyTextColor = getColor(context, R.color.grey_900),
                                backgroundColor = getColor(context, R.color.background_dark),
                        )

                /**
                 * Returns whichever of the light or dark background colors has the higher contrast
                 * ratio against color; on a tie the dark one wins.
                 */
                private fun pickContrastColor(context: Context, color: Int): Int {
                        val light = getColor(context, R.color.background_light)
                        val dark = getColor(context, R.color.background_dark)

                        return if (ColorUtils.calculateContrast(color, light) > ColorUtils.calculateContrast(color, dark)) {
                                light
                        } else {
                                dark
                        }
                }

                fun loadPalette(
                        context: Context,
                        preferences: SharedPreferences,
                ): WallpaperPalette {
                        val primaryColor = preferences.getInt("dralalio.launcher.key.WALLPAPER_PRIMARY_COLOR", 0)
                        // With no stored primary color, the defaults are returned and nothing is
                        // written back.
                        if (primaryColor == 0) return defaultPalette(context)

                        val titleTextColor =
                                preferences.getInt("dralalio.launcher.key.WALLPAPER_PRIMARY_TITLE_TEXT_COLOR", 0)
                        val bodyTextColor =
                                preferences.getInt("dralalio.launcher.key.WALLPAPER_PRIMARY_BODY_TEXT_COLOR", 0)
                        val backgroundColor =
                                preferences.getInt("dralalio.launcher.key.WALLPAPER_COLOR_PRIMARY_BACKGROUND", 0)
                        // The stored palette is used only when all three secondary colors are
                        // non-zero; a single zero sends it to re-derivation.
                        if (
                                titleTextColor != 0 && bodyTextColor != 0 && backgroundColor != 0 ) {
                                return WallpaperPalette(
                                        primaryColor,
                                        titleTextColor,
                                        bodyTextColor,
                                        backgroundColor
                                )
                        }

                        // A palette derived here is written back, so the next load finds all four
                        // keys set and takes the branch above.
                        val palette = fromPrimaryColor(context, primaryColor)
                        return if (palette != null) {
                                val editor = preferences.edit()
                                palette.applyTo(editor)
                                // apply saves asynchronously, and the palette is returned without
                                // waiting for the write.
                                editor.apply()
                                palette
                        } else {
                                // Derivation failed (a zero primary, title or body color), so the
                                // defaults are used and the stored values stay as they were.
                                defaultPalette(context)
                        }
                }

                fun fromPrimaryColor(context: Context, primaryColor: Int): WallpaperPalette? {
                        // Title and body colors come from TextColors, and the background is the
                        // light or dark color with the higher contrast against the primary.
                        val textColors = TextColors(primaryColor)
                        val palette =
                                WallpaperPalette(
                                        primaryColor,
                                        textColors.titleColor,
                                        textColors.bodyColor,
                                        pickContrastColor(context, primaryColor),
                                )

                        // An invalid result is logged as an IllegalStateException carrying the
                        // palette's toString, and the caller gets null instead of an exception.
                        return if (!palette.isValid()) {
                                AppUtils.logError(
                                        IllegalStateException("colors invalid: $palette")
                                )
                                null
                        } else {
                                palette
                        }
                }
        }
}
