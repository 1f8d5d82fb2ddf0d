/*
 * Chooses and supplies the launcher's typefaces. The stored font type and custom-font file name
 * live in SharedPreferences, and createFontSet turns them into a FontSet that resolveTypeface
 * picks from. A custom font arrives through onActivityResult as a content URI. It is copied into
 * the app's fonts directory, checked by loading it, the older files are pruned by count and size,
 * and then it is selected. The chooser dialog lists the system, built-in and Niagara options, the
 * current custom font and any earlier imported files. applyFont rebuilds the FontSet and reloads
 * fonts, except on API 28, where it restarts the app instead.
 */
package dralalio.launcher.text

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.Toast

import androidx.core.content.edit

import androidx.core.content.res.ResourcesCompat

import app.purchase.ActivityResultHost
import app.purchase.AppUtils
import app.purchase.ErrorLogger
import app.purchase.PurchaseModel

import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.dialog.SimpleSelectionItem
import dralalio.launcher.text.FontPreference.FontPreferenceModel.FontOptionBuilder
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.WordSplitter

import java.io.File
import java.io.InputStream
import java.util.Comparator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CustomFontManager(
    val context: Context,
    private val prefs: SharedPreferences,
    internal val purchaseModel: PurchaseModel,
    internal val host: ActivityResultHost) :
    ActivityResultHost.ResultListener {
    /**
     * Each bundled face is loaded from font resources on every call, and the !! turns a missing
     * resource into a NullPointerException.
     */
    internal fun josefin(): Typeface = ResourcesCompat.getFont(context, R.font.josefin_sans)!!
    private fun josefinBold(): Typeface = ResourcesCompat.getFont(context, R.font.josefin_sans_bold)!!
    private fun josefinLight(): Typeface = ResourcesCompat.getFont(context, R.font.josefin_sans_light)!!
    private fun workSans(): Typeface = ResourcesCompat.getFont(context, R.font.work_sans)!!

    /**
     * Read live from the purchase snapshot, so a change in purchase state shows up the next time
     * fontType or createFontSet runs.
     */
    internal val isPro: Boolean get() = purchaseModel.snapshot.isPro
    /**
     * The directory is not created here; storeFontFile makes it before writing, and
     * migrateCustomFont relies on copyTo creating parent directories.
     */
    private val fontsDir: File get() = File(context.filesDir, FONTS_DIR_NAME)

    private fun josefinRegular(): Typeface = ResourcesCompat.getFont(context, R.font.josefin_sans_regular)!!
    private fun workSansMedium(): Typeface = ResourcesCompat.getFont(context, R.font.work_sans_medium)!!
    private val defaultTypeface: Typeface get() = Typeface.DEFAULT
    /**
     * True only on API 28 exactly. There, font changes restart the app and preference writes are
     * committed synchronously.
     */
    private val isApi28Only: Boolean get() = SdkVersionFlags.isAtLeastApi28 && !SdkVersionFlags.isAtLeastApi29

    /**
     * The stored custom type is reported as built-in while the user is not pro, without touching
     * the stored value. For example, stored 1 with isPro false gives 2, and the custom font
     * returns once isPro becomes true.
     */
    internal val fontType: Int
        get() {
            val type = prefs.getInt(KEY_FONT_TYPE, FONT_TYPE_BUILTIN)
            if (type == FONT_TYPE_CUSTOM && !isPro) return FONT_TYPE_BUILTIN
            return type
        }
    private val customFontFileName: String?
        get() = prefs.getString(KEY_CUSTOM_FONT_FILE_NAME, null)
    lateinit var fontSet: FontSet

    /**
     * Migration runs before the first createFontSet so that the set already sees the migrated file
     * name and type.
     */
    init {
        migrateCustomFont()
        fontSet = createFontSet()
        host.addResultListener(this)
    }

    /**
     * Applying a font on API 28 restarts the app instead of rebuilding the set in place.
     */
    internal fun applyFont() {
        if (isApi28Only) {
            LauncherUtil.restartApp(context)
            return
        }

        fontSet = createFontSet()
        host.fontReloader.reload()
    }

    fun launchFontChooser(root: LauncherRoot) {
        openFontChooser(root)
    }

    private fun showHybridDialog(root: LauncherRoot) {
        root.dialogManager.showSheet(configure = NiagaraFontDialogBuilder(this, root))
    }

    /**
     * Attribute index 0 of attrs is read as the italic flag and the typeface's own bold style as
     * the bold flag. A bold typeface with no attrs therefore gets the set's bold face.
     */
    fun resolveTypeface(typeface: Typeface?, attrs: TypedArray? = null): Typeface {
        val presetKeepItalic = attrs?.getBoolean(0, false) == true
        val presetKeepBold = typeface?.isBold == true
        return fontSet.pick(presetKeepItalic, presetKeepBold)
    }

    /**
     * Returns false when the provider gives no row, the reported size is over MAX_FONT_FILE_SIZE
     * (8,000,000 bytes), the stream cannot be opened or there is no display name.
     */
    private fun importFontFromUri(uri: Uri): Boolean {
        val fileInfo = queryFileInfo(uri) ?: return false
        if (fileInfo.size > MAX_FONT_FILE_SIZE) return false
        val inputStream = context.contentResolver.openInputStream(uri) ?: return false
        val fileName = fileInfo.name ?: return false
        return importStream(inputStream, fileName)
    }

    /**
     * Falls through the options in order: custom (only with a loadable file), system, Niagara, and
     * otherwise built-in. A custom type whose file is missing or unloadable therefore ends up with
     * the built-in set.
     */
    private fun createFontSet(): FontSet {
        val type = fontType
        if (type == FONT_TYPE_CUSTOM && isPro) {
            val fontFile = customFontFileName?.let { File(fontsDir, it) }
            val custom = fontFile?.let { loadCustomTypeface(it) }
            // The bold-italic slot gets a synthetic bold style of the custom face.
            val customBold = Typeface.create(custom, Typeface.BOLD)
            if (custom != null) {
                // In hybrid mode, plain text uses Work Sans while the bold, italic and medium
                // slots keep the custom face.
                val primary = if (isHybridMode) workSans() else custom
                return FontSet(
                    regular = primary,
                    bold = custom,
                    italic = custom,
                    boldItalic = customBold,
                    medium = custom,
                )
            }
        }
        // The system set uses Typeface.DEFAULT for most slots and sans-serif-medium and
        // sans-serif-light families for the bold-italic and medium slots. Light falls back to the
        // italic slot.
        if (type == FONT_TYPE_SYSTEM) {
            val systemFont = defaultTypeface
            return FontSet(
                regular = systemFont,
                bold = systemFont,
                italic = systemFont,
                boldItalic = Typeface.create("sans-serif-medium", Typeface.NORMAL),
                medium = Typeface.create("sans-serif-light", Typeface.NORMAL),
            )
        }
        // Niagara pairs Work Sans for regular text with Josefin Sans weights for the other slots.
        if (type == FONT_TYPE_NIAGARA) {
            return FontSet(
                regular = workSans(),
                bold = josefin(),
                italic = josefin(),
                boldItalic = josefinBold(),
                medium = josefinRegular(),
                light = josefinLight(),
            )
        }
        // Built-in set, also the fallback when a custom font cannot be loaded.
        return FontSet(
            regular = workSans(),
            bold = workSansMedium(),
            italic = josefin(),
            boldItalic = josefinBold(),
            medium = workSans(),
            light = josefinLight(),
        )
    }

    /**
     * Fills the chooser builder. It adds the three standard entries, the current custom font with
     * its hybrid-mode state, and one removable entry per other loadable file in files, then checks
     * the current option and wires the selection callback and the add button.
     */
    private fun buildFontChooser(
        builder: FontOptionBuilder,
        root: LauncherRoot,
        files: List<File>,
    ) {
        builder.setTitleRes(R.string.pref_font)

        builder.addFontItem(
            StandardFontOption(FONT_TYPE_SYSTEM),
            R.string.font_name_system,
            typeface = defaultTypeface,
        )

        val builtinOption = StandardFontOption(FONT_TYPE_BUILTIN)
        val builtinDetails = context.getString(
            R.string.concatenation_colon,
            context.getString(R.string.font_primary_font),
            context.getString(R.string.font_name_work_sans),
        )
        builder.addFontItem(
            builtinOption,
            R.string.font_name_default_v2,
            subtitle = builtinDetails,
            typeface = workSansMedium(),
        )

        val niagaraOption = StandardFontOption(FONT_TYPE_NIAGARA)
        val niagaraDetails = context.getString(
            R.string.concatenation_colon,
            context.getString(R.string.font_primary_font),
            context.getString(R.string.font_name_josefin_sans),
        )
        builder.addFontItem(
            niagaraOption,
            R.string.font_family_niagara_pro,
            subtitle = niagaraDetails,
            typeface = josefin(),
        )

        val selectedOption = StandardFontOption(fontType)

        // The current custom file is pulled out of the list so it appears once, as the custom
        // entry, rather than in the history list.
        val selectedFile = if (fontType == FONT_TYPE_CUSTOM) {
            files.firstOrNull { it.name == customFontFileName }
        } else {
            null
        }
        // The remaining files are sorted by name only when a current file was found. Otherwise
        // they keep the order listFiles returned.
        val displayFiles = if (selectedFile != null) {
            files.filter { it != selectedFile }.sortedWith(FileNameComparator())
        } else {
            files
        }

        if (selectedFile != null) {
            val hybridDetails = context.getString(
                R.string.concatenation_hybrid_font,
                context.getString(R.string.font_hybrid_mode),
                context.getString(
                    if (isHybridMode) R.string.state_enabled else R.string.state_disabled
                ),
                context.getString(R.string.button_tap_to_change),
            )
            // Its preview uses the bold slot of the current set, which for a custom font is the
            // custom face itself.
            builder.addFontItem(
                StandardFontOption(FONT_TYPE_CUSTOM),
                title = fontDisplayName(),
                subtitle = hybridDetails,
                typeface = fontSet.pick(false, true),
            )
        }

        if (displayFiles.isNotEmpty()) {
            for (file in displayFiles) {
                // Files that fail to load as a typeface are left out of the list without notice.
                val typeface = loadCustomTypeface(file) ?: continue
                builder.addFontItem(
                    FontHistoryOption(file),
                    title = fileDisplayName(file.name),
                    typeface = typeface,
                    viewPredicate = FontRemoveClickHandler(file, this, builder, root),
                )
            }
            // The removal hint is shown only when at least one history entry was offered.
            builder.addMessage(R.string.font_remove_hint)
        }

        builder.checkItem(selectedOption)

        builder.onSingleSelectionComplete(
            dismissable = true,
            onComplete = FontChooserCallback(root, selectedOption),
        )

        builder.positiveButton(R.string.font_add_custom_font) { showAddPrompt(root) }
    }

    private fun showAddPrompt(root: LauncherRoot) {
        root.dialogManager.showSheet(configure = FontAddPrompt(this, root))
    }

    /**
     * The require calls throw IllegalArgumentException for a file outside fontsDir or a non-pro
     * user. Touching lastModified marks the file as newest, so makeRoomFor evicts it last. A
     * failed touch is logged and the file is still selected.
     */
    private fun selectFontFile(file: File) {
        require(file.parentFile == fontsDir)
        require(isPro)

        try {
            file.setLastModified(System.currentTimeMillis())
        } catch (e: Exception) {
            ErrorLogger.logException(e, null)
        }
        saveCustomFontFileName(file.name)
        saveFontType(FONT_TYPE_CUSTOM)
        applyFont()
    }

    /**
     * Yields null for a missing file, a creation exception, or when createFromFile hands back the
     * Typeface.DEFAULT instance itself (identity check), which is treated as a failed load.
     */
    private fun loadCustomTypeface(file: File): Typeface? {
        if (!file.exists()) return null
        return try {
            Typeface.createFromFile(file).takeIf { it !== Typeface.DEFAULT }
        } catch (e: RuntimeException) {
            null
        }
    }

    // Deletes the least recently modified fonts until the new file fits the count and size limits.
    private fun makeRoomFor(file: File): Boolean {
        // The current font may share the new file's name. If it is over 1,000,000 bytes it is
        // deleted here, and the exists check below then returns false.
        if (!deleteOversizedFont()) return false
        if (!file.exists()) return false
        val newFontSize = file.length()

        // The directory is listed again on each pass. The file with the oldest lastModified is
        // deleted until the other files number at most 9 and their total plus the new file is at
        // most 4,000,000 bytes. For example, 3,500,000 bytes of others plus an 800,000-byte new
        // file is 4,300,000 bytes, so the oldest is removed and the check repeats. When no other
        // files remain the loop ends, so a new file over the total limit is kept.
        while (true) {
            val files = fontsDir.listFiles()?.filter { it != file }
            if (files.isNullOrEmpty()) break

            val existingSize = files.sumOf { it.length() }
            val fitsCount = files.size <= MAX_CACHED_FONTS
            val fitsSize = existingSize + newFontSize <= MAX_TOTAL_FONTS_SIZE
            if (fitsCount && fitsSize) break

            val deleted = try {
                files.minBy { it.lastModified() }.delete()
            } catch (e: SecurityException) {
                false
            }
            // If an old file cannot be deleted, the new file is removed instead and the import
            // fails.
            if (!deleted) {
                file.delete()
                return false
            }
        }
        return true
    }

    /**
     * The legacy key marks the old single-file layout. Its value, or "customFont" when it is null,
     * becomes the base name of the new .ttf file in fontsDir. copyTo with overwrite false throws
     * when the target exists, and the exception is printed and not rethrown.
     */
    private fun migrateCustomFont() {
        if (!prefs.contains(KEY_CUSTOM_FONT_NAME)) return
        val legacyFile = File(context.filesDir, CUSTOM_FONT_FILE_NAME)
        val targetFileName = "${prefs.getString(KEY_CUSTOM_FONT_NAME, null) ?: "customFont"}.$FONT_EXT"
        val targetFile = File(fontsDir, targetFileName)
        try {
            if (legacyFile.exists()) {
                legacyFile.copyTo(targetFile, overwrite = false)
                legacyFile.delete()
                prefs.edit {
                    putString(KEY_CUSTOM_FONT_FILE_NAME, targetFileName)
                    // Written directly: the purchase state is not known yet at construction, and
                    // fontType reads a custom type as built-in for users who are not pro.
                    putInt(KEY_FONT_TYPE, FONT_TYPE_CUSTOM)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Removed outside the try, so the migration is attempted at most once even when the copy
        // failed.
        prefs.edit { remove(KEY_CUSTOM_FONT_NAME) }
    }

    /**
     * Only the last path segment of the given name is kept, so "a/b.ttf" is stored as "b.ttf", and
     * a file with the same name is overwritten. Both streams are closed by use. The file is
     * validated before pruning, so an unreadable font never causes other fonts to be evicted.
     */
    private fun storeFontFile(inputStream: InputStream, originalFileName: String): Boolean {
        require(isPro)

        fontsDir.mkdir()
        val targetFile = File(fontsDir, File(originalFileName).name)
        inputStream.use { input ->
            targetFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        if (loadCustomTypeface(targetFile) == null) {
            targetFile.delete()
            return false
        }
        if (!makeRoomFor(targetFile)) return false
        selectFontFile(targetFile)
        return true
    }

    /**
     * Reads the display name and size from the first row of the provider's cursor. A
     * SecurityException yields null quietly, and any other exception is logged first.
     */
    private fun queryFileInfo(uri: Uri): FileInfo? {
        return try {
            context.contentResolver
                .query(uri, null, null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                        val name = cursor.getString(nameIndex)
                        val size = cursor.getLong(sizeIndex)
                        FileInfo(name, size)
                    } else {
                        null
                    }
                }
        } catch (e: SecurityException) {
            null
        } catch (e: Exception) {
            AppUtils.logError(e)
            null
        }
    }

    /**
     * Any exception from storing, including a failed require, is logged and turned into false,
     * which the caller reports with a toast.
     */
    private fun importStream(inputStream: InputStream, originalFileName: String): Boolean {
        return try {
            storeFontFile(inputStream, originalFileName)
        } catch (e: Exception) {
            AppUtils.logError(e)
            false
        }
    }

    // Deletes the current custom font file if it exceeds the size limit.
    private fun deleteOversizedFont(): Boolean {
        // No current file name, or a missing file, counts as success. Otherwise the result is that
        // of the deletion.
        val currFileName = customFontFileName ?: return true
        val currFile = File(fontsDir, currFileName)
        if (!currFile.exists() || currFile.length() <= MAX_CURRENT_FONT_FILE_SIZE) return true
        return currFile.delete()
    }

    /**
     * A name with no dot is returned whole: "my.font.ttf" becomes "my.font" and "Roboto" stays
     * "Roboto".
     */
    private fun stripExtension(fileName: String): String {
        return fileName.substringBeforeLast(".")
    }

    internal fun fileDisplayName(fileName: String?): String {
        if (fileName.isNullOrBlank()) return ""
        val baseName = stripExtension(fileName)
        return WordSplitter.toWords(baseName, true).toString()
    }

    /**
     * The Boolean passed to edit selects a synchronous commit, used on API 28 so the value is
     * written before the restart that applyFont triggers there.
     */
    private fun saveCustomFontFileName(fileName: String) {
        prefs.edit(isApi28Only) { putString(KEY_CUSTOM_FONT_FILE_NAME, fileName) }
    }

    /**
     * A custom type may only be stored for pro users; the require throws otherwise.
     */
    internal fun saveFontType(value: Int) {
        if (value == FONT_TYPE_CUSTOM) require(isPro)

        prefs.edit(isApi28Only) { putInt(KEY_FONT_TYPE, value) }
    }

    private fun setHybridMode(enabled: Boolean) {
        prefs.edit(isApi28Only) { putBoolean(KEY_CUSTOM_FONT_USE_HYBRID_MODE, enabled) }
        applyFont()
    }

    /** The current font's name, as the settings summary shows it. */
    val fontName: CharSequence
        get() = fontDisplayName()

    /**
     * The custom case falls back to a generic name when no file name is stored. An unknown stored
     * type throws SwitchCaseException. fontType reports a non-pro custom type as built-in, so that
     * case shows the built-in name.
     */
    fun fontDisplayName(): String {
        return when (fontType) {
            FONT_TYPE_SYSTEM -> context.getString(R.string.font_name_system)
            FONT_TYPE_CUSTOM -> customFontFileName?.takeIf { it.isNotEmpty() }?.let(::fileDisplayName) ?: context.getString(R.string.font_name_fallback)
            FONT_TYPE_BUILTIN -> context.getString(R.string.font_name_default_v2)
            FONT_TYPE_NIAGARA -> context.getString(R.string.font_family_niagara_pro)
            else -> throw SwitchCaseException(fontType)
        }
    }

    /**
     * Other request codes return false so other listeners can handle them, and a cancelled pick is
     * consumed without a message. On success the font is reloaded here, after storeFontFile has
     * already selected and applied it.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_PICK_FONT) return false
        if (resultCode != Activity.RESULT_OK) return true

        val uri = data?.data
        val result = uri != null && importFontFromUri(uri)
        if (result) {
            host.fontReloader.reload()
        } else {
            Toast.makeText(activity, R.string.error_font_invalid, Toast.LENGTH_SHORT).show()
        }
        return true
    }

    /**
     * Permission results are never handled here.
     */
    override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
        return false
    }

    /**
     * option is the entry that was selected when the chooser was built, compared against the new
     * pick to detect re-selection.
     */
    private inner class FontChooserCallback(
        private val root: LauncherRoot,
        private val option: StandardFontOption
    ) : Function1<NonInstantiable, Unit> {
        override fun invoke(p1: NonInstantiable) {
            handleResult(p1)
        }

        /**
         * Picking the custom entry (type 1) opens a sheet with the hybrid-mode toggle, and picking
         * Niagara (type 3) opens the Niagara sheet. Both return before any type is saved. The
         * listener set through setOnCheckedListener reopens the chooser.
         */
        fun handleResult(selected: NonInstantiable) {
            if (selected is StandardFontOption) {
                when (selected.fontType) {
                    1 -> {
                        root.dialogManager.showSheet {
                            setTitleRes(R.string.font_hybrid_mode)
                            setMessageRes(R.string.font_hybrid_summary_mode)
                            addEnableToggle(
                                f = purchaseModel,
                                enabled = isHybridMode,
                                checkListener = { enabled ->
                                    setHybridMode(enabled)
                                }
                            )
                            setOnCheckedListener {
                                launchFontChooser(root)
                            }
                        }
                        return
                    }
                    3 -> {
                        showHybridDialog(root)
                        return
                    }
                }
            }
            // Re-selecting the current option changes nothing
            if (option == selected) {
                return
            }
            // Saving runs in root's coroutine after a 300 ms delay. The require throws if the
            // stored type already matches the pick.
            root.launch {
                delay(300L)
                if (selected is StandardFontOption) {
                    require(fontType != selected.fontType)
                    saveFontType(selected.fontType)
                    applyFont()
                } else if (selected is FontHistoryOption) {
                    // A history font is applied only for pro users; others get the add-font prompt,
                    // which offers the upgrade.
                    if (isPro) {
                        selectFontFile(selected.file!!)
                    } else {
                        showAddPrompt(root)
                    }
                }
            }
        }
    }

    /**
     * Long-press handler on a history entry. It asks for confirmation, deletes the file and then
     * reopens the chooser, so the rebuilt list no longer shows the file. A failed delete is
     * logged.
     */
    private class FontRemoveClickHandler(
        private val file: File,
        private val manager: CustomFontManager,
        option: FontOptionBuilder,
        private val root: LauncherRoot
    ) : Function1<View, Boolean> {
        override fun invoke(p1: View): Boolean {
            return showRemoveDialog(p1)
        }

        fun showRemoveDialog(view: View): Boolean {
            root.dialogManager.showSheet {
                setTitleOverride(manager.fileDisplayName(file.name))
                setMessageRes(R.string.font_remove_confirm_message)
                setPositiveButton(R.string.button_okay) { _, _ ->
                    try {
                        file.delete()
                    } catch (e: Exception) {
                        ErrorLogger.logException(e, null)
                    }
                }
                setCancelButton()
                setOnCheckedListener {
                    this@FontRemoveClickHandler.manager.launchFontChooser(root)
                }
            }
            // Returning true reports the view event as handled.
            return true
        }
    }

    /**
     * The fonts directory is listed on the IO dispatcher, and the dialog is built back on Main
     * with that snapshot of files.
     */
    fun openFontChooser(root: LauncherRoot) {
        GlobalScope.launch(Dispatchers.Main) {
            val customFonts = withContext(Dispatchers.IO) {
                // A font directory that may not be read counts as empty
                val files = try {
                    // A missing directory or a SecurityException gives an empty list rather than
                    // an error.
                    fontsDir.takeIf { it.exists() }?.listFiles()?.toList()
                } catch (e: SecurityException) {
                    null
                }
                files ?: emptyList()
            }
            root.dialogManager.setDialog(
                FontPreference.FontPreferenceModel(root) {
                    require(this is FontOptionBuilder)
                    buildFontChooser(this, root, customFonts)
                }
            )
        }
    }

    /**
     * Builds the add-font sheet. The message ends with a learn-more link. Pro users get a button
     * that starts the picker, and other users get the purchase feature toggle instead.
     */
    class FontAddPrompt(val manager: CustomFontManager, val launcherRoot: LauncherRoot) : (SimpleSelectionItem.DialogBuilder) -> Unit {
        override fun invoke(k: SimpleSelectionItem.DialogBuilder) {
            populatePrompt(k)
        }

        fun populatePrompt(k: SimpleSelectionItem.DialogBuilder) {
            val context = manager.context
            k.setTitleRes(R.string.font_add_custom_font)
            val helpLink = HelpLinkSpan(this)
            k.setMessage(SpannableStringBuilder()
                .append(context.getString(R.string.font_add_custom_font_summary))
                .append(' ')
                .append(context.getText(R.string.button_learn_more), helpLink, 0), true)

            if (manager.isPro) {
                k.setPositiveButton(R.string.font_add_custom_font_button, positiveListener = PickFontClickLambda(this))
            } else {
                k.addFeatureToggle(manager.purchaseModel)
            }
            k.setCancelButton(ApplyFontLambda(this))
            k.setOnCheckedListener(FontPickerDismissLambda(this))
        }
    }

    /**
     * Items are cast to File, so any other type throws ClassCastException. Names are compared with
     * case-sensitive string order.
     */
    class FileNameComparator<T> : Comparator<T> {
        override fun compare(first: T, second: T): Int {
            return compareValues((first as File).name, (second as File).name)
        }
    }

    companion object {
        /**
         * Request code that marks the font-pick activity result.
         */
        private const val REQUEST_PICK_FONT = 0x151C

        /**
         * These values are persisted under KEY_FONT_TYPE and are also matched as literals 1 and 3
         * in FontChooserCallback, so they must stay stable.
         */
        private const val FONT_TYPE_SYSTEM = 0
        private const val FONT_TYPE_CUSTOM = 1
        private const val FONT_TYPE_BUILTIN = 2
        private const val FONT_TYPE_NIAGARA = 3

        /**
         * All sizes are in bytes. One import may be up to 8,000,000. The other cached fonts plus
         * the new one may total 4,000,000. The current font is kept through pruning only up to
         * 1,000,000.
         */
        private const val MAX_TOTAL_FONTS_SIZE = 4_000_000L
        private const val MAX_CACHED_FONTS = 9
        private const val MAX_FONT_FILE_SIZE = 8_000_000L
        private const val MAX_CURRENT_FONT_FILE_SIZE = 1_000_000L
        private const val FONTS_DIR_NAME = "fonts"
        private const val FONT_EXT = "ttf"

        private const val KEY_FONT_TYPE = "dralalio.launcher.key.FONT_TYPE"
        private const val KEY_CUSTOM_FONT_NAME = "dralalio.launcher.key.CUSTOM_FONT_NAME"
        private const val KEY_CUSTOM_FONT_FILE_NAME = "dralalio.launcher.key.CUSTOM_FONT_FILE_NAME"
        private const val KEY_CUSTOM_FONT_USE_HYBRID_MODE = "dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE"
        /**
         * Name of the single font file used by the legacy layout, read only during migration.
         */
        private const val CUSTOM_FONT_FILE_NAME = "launcher_font.ttf"
    }

    /**
     * Hybrid mode is on unless it has been turned off explicitly.
     */
    private val isHybridMode: Boolean get() = prefs.getBoolean(KEY_CUSTOM_FONT_USE_HYBRID_MODE, true)

    /**
     * light defaults to the italic face, since not every set names a light face.
     */
    class FontSet(
        private val regular: Typeface,
        private val bold: Typeface,
        private val italic: Typeface,
        private val boldItalic: Typeface,
        val medium: Typeface,
        val light: Typeface = italic,
    ) {
        // Italic and bold together give boldItalic. For example, pick(false, true) gives bold, and
        // pick(false, false) gives regular.
        fun pick(presetKeepItalic: Boolean, presetKeepBold: Boolean): Typeface {
            return when {
                presetKeepItalic && presetKeepBold -> boldItalic
                presetKeepItalic -> italic
                presetKeepBold -> bold
                else -> regular
            }
        }

        /** The face for text drawn medium or bold (bold wins when both are asked); regular otherwise. */
        fun getTypeface(isMedium: Boolean, isBold: Boolean): Typeface {
            return when {
                isBold -> bold
                isMedium -> medium
                else -> regular
            }
        }
    }

    /**
     * name is nullable because the provider's display-name column may be empty.
     */
    class FileInfo(val name: String?, val size: Long)
}
