/*
 * Runs a scanner workflow on top of the Sane bindings: installing the native library, initializing
 * it, discovering and opening a device, editing its options in a bottom sheet, scanning pages and
 * exporting them as PDF, ZIP or JPEG. ScanViewModel keeps all state in LiveData and runs each Sane
 * call in a coroutine. ScanActivity observes that state, shows the view for the current
 * ScreenState and, when the state reaches INIT_NONE, INIT_OK, DEVICE_OK or OPTIONS_OK, calls the
 * next view-model step. The screen therefore moves from NOT_INSTALLED through initialization,
 * device search, opening and option loading into SCAN_JOB. The options sheet reaches the same view
 * model through the activity. Scanned pages are image files listed in pageItems, which the
 * thumbnail adapter, the selection key provider and the contextual action mode all look up by file
 * name.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import app.analytics.AnalyticsLogger
import app.assetdownload.LibraryManager
import app.premium.PremiumManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torrofen.scanning.sane.Sane
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.hammermill.premium.R.drawable as DrawableRes
import com.hammermill.premium.R.id as IdRes
import com.hammermill.premium.R.integer as IntegerRes
import com.hammermill.premium.R.layout as LayoutIds
import com.hammermill.premium.R.dimen as DimenRes
import com.hammermill.premium.R.menu as MenuRes
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import coil3.load
import coil3.request.crossfade
import kotlin.math.min
import com.hammermill.premium.R.string as StringRes

/**
 * Hosts every stage of the scan flow in one layout. The screenStateLiveData observer toggles one
 * container per stable ScreenState, and SCAN_JOB shows the page list, the scan, save and options
 * buttons and the scan banners together. INIT_NONE, INIT_OK, DEVICE_OK and OPTIONS_OK show no
 * container of their own, because the observer replaces them at once by starting the next step.
 */
class ScanActivity : BaseActivity() {

    companion object {

        @JvmStatic
        fun launch(context: Context) {
            context.startActivity(Intent(context, ScanActivity::class.java))
        }

        /**
         * Builds helper text for a ranged option from its step (quant). A null step gives null,
         * and the caller then also hides the helper line when range is null. A step of 0 shows
         * just the bounds, so min 50, max 1200 and quant 0 fill range_format with "50" and "1200".
         * A step of 25 adds "25" through range_step_format. A Double step such as 0.5 truncates to
         * 0 in toInteger, so it is shown as if it had no step.
         */
        private fun formatRange(option: Sane.OptionDescriptor, context: Context): String? {
            val range = option.range
            val quant = toInteger(range?.quant)
            if (quant == null) {
                return null
            } else if (quant == 0) {
                return String.format(
                    context.getString(StringRes.range_format),
                    formatValue(range?.min, context),
                    formatValue(range?.max, context)
                )
            } else {
                return String.format(
                    context.getString(StringRes.range_step_format),
                    formatValue(range?.min, context),
                    formatValue(range?.max, context),
                    formatValue(range?.quant, context)
                )
            }
        }

        /**
         * Returns the longer explanatory line shown under an option's label. Known option names
         * map to localized description resources, and every other name falls through to the
         * option's own text.
         */
        private fun formatOptionTitle(option: Sane.OptionDescriptor, context: Context): String {
            return when (option.name) {
                "source" -> context.getString(StringRes.opt_source_desc)
                "mode" -> context.getString(StringRes.opt_mode_desc)
                "resolution" -> context.getString(StringRes.opt_resolution_desc)
                "threshold" -> context.getString(StringRes.opt_threshold_desc)
                "brightness" -> context.getString(StringRes.opt_brightness_desc)
                "contrast" -> context.getString(StringRes.opt_contrast_desc)
                "preview" -> context.getString(StringRes.opt_preview_desc)
                "preview-in-gray" -> context.getString(StringRes.opt_preview_in_gray_desc)
                "br-x" -> context.getString(StringRes.opt_br_x_desc)
                "br-y" -> context.getString(StringRes.opt_br_y_desc)
                "tl-x" -> context.getString(StringRes.opt_tl_x_desc)
                "tl-y" -> context.getString(StringRes.opt_tl_y_desc)
                "dropout" -> context.getString(StringRes.opt_dropout_desc)
                "gamma-correction" -> context.getString(StringRes.opt_gamma_correction_desc)
                "film-type" -> context.getString(StringRes.opt_film_type)
                "focus" -> context.getString(StringRes.opt_focus_desc)
                "mirror" -> context.getString(StringRes.opt_mirror)
                "depth" -> context.getString(StringRes.opt_depth_desc)
                "eject" -> context.getString(StringRes.opt_eject_desc)
                "adf-mode" -> context.getString(StringRes.opt_adf_mode_desc)
                "adf-wait" -> context.getString(StringRes.opt_adf_wait_desc)
                "analog-gamma" -> context.getString(StringRes.opt_analog_gamma)
                "calibrate" -> context.getString(StringRes.opt_calibrate_desc)
                "bay" -> context.getString(StringRes.opt_bay_desc)
                "halftoning" -> context.getString(StringRes.opt_halftoning_desc)
                "negative" -> context.getString(StringRes.opt_negative_desc)
                "threshold-curve" -> context.getString(StringRes.opt_threshold_curve_desc)
                "wait-for-button" -> context.getString(StringRes.opt_wait_for_button_desc)
                "auto-eject" -> context.getString(StringRes.opt_auto_eject_desc)
                "autofocus" -> context.getString(StringRes.opt_autofocus_desc)
                "color-correction" -> context.getString(StringRes.opt_color_correction_desc)
                "red-gamma-table" -> context.getString(StringRes.opt_red_gamma_table_desc)
                "green-gamma-table" -> context.getString(StringRes.opt_green_gamma_table_desc)
                "blue-gamma-table" -> context.getString(StringRes.opt_blue_gamma_table_desc)
                "gamma-table" -> context.getString(StringRes.opt_gamma_table_desc)
                "custom-gamma" -> context.getString(StringRes.opt_custom_gamma_desc)
                "gamma" -> context.getString(StringRes.opt_gamma_desc)
                "sharpness" -> context.getString(StringRes.opt_sharpness_desc)
                "sharpen" -> context.getString(StringRes.opt_sharpen_desc)
                "cct-type" -> context.getString(StringRes.opt_cct_type_desc)
                "cct-profile" -> context.getString(StringRes.opt_cct_profile_desc)
                "highlight" -> context.getString(StringRes.opt_highlight_desc)
                "shadow" -> context.getString(StringRes.opt_shadow_desc)
                "auto-area-segmentation" -> context.getString(StringRes.opt_auto_area_segmentation_desc)
                "button-controlled" -> context.getString(StringRes.opt_button_controlled_desc)
                "button-update" -> context.getString(StringRes.opt_button_update)
                else -> {
                    // An empty or null description falls back to the option name, and a null name
                    // gives an empty string, so the subtitle is never null.
                    val description = option.description
                    description?.takeIf { !it.isEmpty() } ?: option.name ?: ""
                }
            }
        }

        /**
         * Returns the short label for an option row or group header. Type 5 options are the ones
         * the sheet renders as group headers, and they are matched by title. All other types are
         * matched by name.
         */
        private fun formatOptionLabel(option: Sane.OptionDescriptor, context: Context): String {
            when (option.type) {
                // Unknown group titles are shown as reported, and an empty or null title gives ""
                // with no fallback to the name.
                5 -> return when (option.title) {
                    "Geometry" -> context.getString(StringRes.group_geometry)
                    "Extras" -> context.getString(StringRes.group_extras)
                    "Preview" -> context.getString(StringRes.opt_preview)
                    "Scan Mode" -> context.getString(StringRes.opt_mode)
                    "Buttons" -> context.getString(StringRes.group_buttons)
                    "Focus" -> context.getString(StringRes.group_focus)
                    "Gamma" -> context.getString(StringRes.group_gamma)
                    "Standard" -> context.getString(StringRes.group_standard)
                    "Advanced" -> context.getString(StringRes.group_advanced)
                    "Enhancement" -> context.getString(StringRes.group_enhancement)
                    "Color correction" -> context.getString(StringRes.opt_color_correction)
                    "Optional equipment" -> context.getString(StringRes.group_optional_equipment)
                    else -> option.title.takeIf { it?.isNotEmpty() == true } ?: ""
                }
                else -> return when (option.name) {
                    "source" -> context.getString(StringRes.opt_source)
                    "mode" -> context.getString(StringRes.opt_mode)
                    "resolution" -> context.getString(StringRes.opt_resolution)
                    "threshold" -> context.getString(StringRes.opt_threshold)
                    "brightness" -> context.getString(StringRes.opt_brightness)
                    "contrast" -> context.getString(StringRes.opt_contrast)
                    "preview" -> context.getString(StringRes.opt_preview)
                    "preview-in-gray" -> context.getString(StringRes.opt_preview_in_gray)
                    "br-x" -> context.getString(StringRes.opt_br_x)
                    "br-y" -> context.getString(StringRes.opt_br_y)
                    "tl-x" -> context.getString(StringRes.opt_tl_x)
                    "tl-y" -> context.getString(StringRes.opt_tl_y)
                    "dropout" -> context.getString(StringRes.opt_dropout)
                    "gamma-correction" -> context.getString(StringRes.opt_gamma_correction)
                    "film-type" -> context.getString(StringRes.opt_film_type)
                    "focus" -> context.getString(StringRes.opt_focus)
                    "mirror" -> context.getString(StringRes.opt_mirror)
                    "depth" -> context.getString(StringRes.opt_depth)
                    "eject" -> context.getString(StringRes.opt_eject)
                    "adf-mode" -> context.getString(StringRes.opt_adf_mode)
                    "adf-wait" -> context.getString(StringRes.opt_adf_wait)
                    "analog-gamma" -> context.getString(StringRes.opt_analog_gamma)
                    "calibrate" -> context.getString(StringRes.opt_calibrate)
                    "bay" -> context.getString(StringRes.opt_bay)
                    "halftoning" -> context.getString(StringRes.opt_halftoning)
                    "negative" -> context.getString(StringRes.opt_negative)
                    "threshold-curve" -> context.getString(StringRes.opt_threshold_curve)
                    "wait-for-button" -> context.getString(StringRes.opt_wait_for_button)
                    "auto-eject" -> context.getString(StringRes.opt_auto_eject)
                    "autofocus" -> context.getString(StringRes.opt_autofocus)
                    "color-correction" -> context.getString(StringRes.opt_color_correction)
                    "red-gamma-table" -> context.getString(StringRes.opt_red_gamma_table)
                    "green-gamma-table" -> context.getString(StringRes.opt_green_gamma_table)
                    "blue-gamma-table" -> context.getString(StringRes.opt_blue_gamma_table)
                    "gamma-table" -> context.getString(StringRes.opt_gamma_table)
                    "custom-gamma" -> context.getString(StringRes.opt_custom_gamma)
                    "gamma" -> context.getString(StringRes.opt_gamma)
                    "sharpness" -> context.getString(StringRes.opt_sharpness)
                    "sharpen" -> context.getString(StringRes.opt_sharpen)
                    "cct-type" -> context.getString(StringRes.opt_cct_type)
                    "cct-profile" -> context.getString(StringRes.opt_cct_profile)
                    "highlight" -> context.getString(StringRes.opt_highlight)
                    "shadow" -> context.getString(StringRes.opt_shadow)
                    "auto-area-segmentation" -> context.getString(StringRes.opt_auto_area_segmentation)
                    "button-controlled" -> context.getString(StringRes.opt_button_controlled)
                    "button-update" -> context.getString(StringRes.opt_button_update)
                    else -> option.title.takeIf { it?.isNotEmpty() == true } ?: option.name ?: ""
                }
            }
        }

        /**
         * Returns a format pattern with one %s slot that callers fill with a formatted value. Unit
         * codes 1 to 6 select a unit resource. Any other code makes the inner return exit the
         * whole function with a bare "%s" before getString runs, so the value appears with no
         * unit.
         */
        private fun formatUnit(option: Sane.OptionDescriptor, context: Context): String {
            return context.getString(
                when (option.unit) {
                    1 -> StringRes.unit_pixel
                    2 -> StringRes.unit_bit
                    3 -> StringRes.unit_mm
                    4 -> StringRes.unit_dpi
                    5 -> StringRes.unit_percent
                    6 -> StringRes.unit_microsecond
                    else -> return "%s"
                }
            )
        }

        /**
         * Coerces numeric option values to Int. A Double truncates toward zero, so 299.9 becomes
         * 299 and -0.5 becomes 0. Booleans, strings, null and any other type give null.
         */
        private fun toInteger(value: Any?): Int? {
            return when (value) {
                is Int -> value
                is Double -> value.toInt()
                else -> null
            }
        }

        /**
         * Used by the subtitle to read the scan-area corners as whole numbers, and is null when
         * the option's value is not numeric.
         */
        private fun valueAsInteger(option: Sane.OptionDescriptor): Int? = toInteger(option.value)

        /**
         * Turns a raw option value into display text. Int and Double use toString, so 1.0 stays
         * "1.0". Known backend strings map to localized resources, and unknown strings pass
         * through unchanged. Any other value, such as a Boolean or null, yields null, so switches
         * produce no value text. Both "ADF" and "Automatic Document Feeder" map to the same
         * resource.
         */
        private fun formatValue(value: Any?, context: Context): String? {
            return when (value) {
                is Int -> value.toString()
                is Double -> value.toString()
                is String -> when (value) {
                    "Color" -> context.getString(StringRes.value_color)
                    "Lineart" -> context.getString(StringRes.value_lineart)
                    "Gray" -> context.getString(StringRes.value_gray)
                    "Halftone" -> context.getString(StringRes.value_halftone)
                    "ADF" -> context.getString(StringRes.value_adf)
                    "Flatbed" -> context.getString(StringRes.value_flatbed)
                    "48 bits color" -> context.getString(StringRes.value_48_bits_color)
                    "16 bits gray" -> context.getString(StringRes.value_16_bits_gray)
                    "None" -> context.getString(StringRes.value_none)
                    "Monochrome negatives" -> context.getString(StringRes.value_monochrome_negatives)
                    "Colour negatives" -> context.getString(StringRes.value_colour_negatives)
                    "Duplex" -> context.getString(StringRes.value_duplex)
                    "Infrared" -> context.getString(StringRes.value_infrared)
                    "Automatic" -> context.getString(StringRes.value_automatic)
                    "Simplex" -> context.getString(StringRes.value_simplex)
                    "Reflective" -> context.getString(StringRes.value_reflective)
                    "Transparency Unit" -> context.getString(StringRes.value_transparency_unit)
                    "Negative Film" -> context.getString(StringRes.value_negative_film)
                    "Positive Film" -> context.getString(StringRes.value_positive_film)
                    "Negative Slide" -> context.getString(StringRes.value_negative_slide)
                    "Positive Slide" -> context.getString(StringRes.value_positive_slide)
                    "Negative color" -> context.getString(StringRes.value_negative_color)
                    "Negative gray" -> context.getString(StringRes.value_negative_gray)
                    "Once" -> context.getString(StringRes.value_once)
                    "Never" -> context.getString(StringRes.value_never)
                    "ADF Duplex" -> context.getString(StringRes.value_adf_duplex)
                    "Red" -> context.getString(StringRes.value_red)
                    "Green" -> context.getString(StringRes.value_green)
                    "Blue" -> context.getString(StringRes.value_blue)
                    "Always" -> context.getString(StringRes.value_always)
                    "Halftone A (Hard Tone)" -> context.getString(StringRes.value_halftone_a)
                    "Dither A (4x4 Bayer)" -> context.getString(StringRes.value_dither_a)
                    "Colour positives" -> context.getString(StringRes.value_colour_positives)
                    "Halftone B (Soft Tone)" -> context.getString(StringRes.value_halftone_b)
                    "Dither B (4x4 Spiral)" -> context.getString(StringRes.value_dither_b)
                    "User defined" -> context.getString(StringRes.value_user_defined)
                    "High contrast printing" -> context.getString(StringRes.value_high_contrast_printing)
                    "Dither C (4x4 Net Screen)" -> context.getString(StringRes.value_dither_c)
                    "User defined (Gamma=1.8)" -> context.getString(StringRes.value_user_defined_gamma_1_8)
                    "User defined (Gamma=1.0)" -> context.getString(StringRes.value_user_defined_gamma_1_0)
                    "Halftone C (Net Screen)" -> context.getString(StringRes.value_halftone_c)
                    "Low density printing" -> context.getString(StringRes.value_low_density_printing)
                    "High density printing" -> context.getString(StringRes.value_high_density_printing)
                    "Text Enhanced Technology" -> context.getString(StringRes.value_text_enhanced_technology)
                    "Download pattern A" -> context.getString(StringRes.value_download_pattern_a)
                    "Dither D (8x4 Net Screen)" -> context.getString(StringRes.value_dither_d)
                    "Download pattern B" -> context.getString(StringRes.value_download_pattern_b)
                    "TPU8x10" -> context.getString(StringRes.value_tpu_8x10)
                    "Built in CCT profile" -> context.getString(StringRes.value_built_in_cct_profile)
                    "User defined CCT profile" -> context.getString(StringRes.value_user_defined_cct_profile)
                    "Automatic Document Feeder" -> context.getString(StringRes.value_adf)
                    "Default" -> context.getString(StringRes.value_default)
                    else -> value
                }
                else -> null
            }
        }

        /**
         * Gives the unit-less text put into the edit field, so an Int 300 becomes "300" and the
         * user edits only the number.
         */
        private fun formatOptionValue(option: Sane.OptionDescriptor, context: Context): String? {
            val value = formatValue(option.value, context)
            return value
        }

        /**
         * Fills the unit pattern with the formatted value. For example, value 300 with unit code 4
         * becomes unit_dpi formatted with "300". A null formatted value yields null rather than a
         * pattern with an empty slot.
         */
        private fun formatWithUnit(option: Sane.OptionDescriptor, context: Context): String? {
            return formatValue(option.value, context)?.let { String.format(formatUnit(option, context), it) }
        }
    }

    /**
     * Registered while the activity is constructed, since result launchers must be registered
     * before the activity starts. The picker returns the chosen document Uri, or null when the
     * user backs out.
     */
    private val exportLauncher = registerForActivityResult(App.CreateDocumentContract()) { uri ->
        onUriPicked(uri)
    }

    /**
     * Non-null while the contextual selection bar is shown. SelectionCallback sets it when a
     * selection begins, and ActionModeCallback.onDestroyActionMode clears it.
     */
    private var actionMode: ActionMode? = null

    /**
     * Runs onConfirm only from the positive button. The negative button just dismisses the dialog,
     * so nothing changes when the user cancels.
     */
    private fun showDiscardConfirmation(onConfirm: () -> Unit) {
        MaterialAlertDialogBuilder(this)
            .setTitle(StringRes.discard_title)
            .setMessage(StringRes.discard_message)
            .setPositiveButton(StringRes.discard_confirm) { _, _ -> onConfirm() }
            .setNegativeButton(StringRes.cancel, null)
            .show()
    }

    /**
     * Steps of the scan flow in the order they are normally reached. Each *_FAILED and
     * DEVICES_EMPTY state shows its own view with a retry action, and the activity's back handler
     * returns from the device and option states to DEVICES_LIST.
     */
    enum class ScreenState {
        NOT_INSTALLED, INIT_NONE, INIT_PROGRESS, INIT_FAILED, INIT_OK,
        DEVICES_SEARCH, DEVICES_FAILED, DEVICES_EMPTY, DEVICES_LIST,
        DEVICE_OPEN, DEVICE_FAILED, DEVICE_OK,
        OPTIONS_GET, OPTIONS_FAILED, OPTIONS_OK,
        SCAN_JOB
    }

    /**
     * Mirrors the library manager's status for the Sane library. It is set initially from
     * isUpToDate and getStatus and later by libraryListener.
     */
    enum class InstallState {
        IDLE, PROCESSING, OK, FAILED
    }

    /**
     * A scanned page: the image file written by Sane.scan, its pixel size as reported by the scan,
     * and the resolution read just before scanning. The resolution later sizes the page in a PDF
     * export.
     */
    class Page(val file: File, val width: Int, val height: Int, val resolution: Int)

    /**
     * Marker placed first in pageItems for the full-width purchase tile. It carries no file, so it
     * has no selection key.
     */
    class AddPageItem

    /**
     * JPG is offered only when exactly one page exists, and ZIP only when there are several.
     */
    enum class ExportFormat {
        PDF, ZIP, JPG
    }

    /**
     * A null Uri means the picker was cancelled, and then nothing is saved.
     */
    private fun onUriPicked(uri: Uri?) {
        if (uri != null) {
            viewModel.savePages(uri)
        }
    }

    /**
     * Offers PDF at index 0 and a second entry at index 1 whose meaning depends on the page count.
     * With one page the second entry is JPG, and otherwise it is ZIP.
     */
    private fun showExportDialog() {
        val count = viewModel.pagesLiveData.value!!.size
        val isSingle = count == 1
        MaterialAlertDialogBuilder(this)
            .setTitle(StringRes.save_as_title)
            .setItems(
                arrayOf<CharSequence>(
                    getString(StringRes.save_format_pdf),
                    getString(if (isSingle) StringRes.save_format_jpg else StringRes.save_format_zip)
                )
            ) { _, which ->
                onExportFormatChosen(isSingle, which)
            }
            .show()
    }

    /**
     * Maps the dialog index back to a format. 0 gives PDF, 1 with a single page gives JPG, and 1
     * otherwise gives ZIP. The format is stored on the view model before the picker opens, because
     * savePages reads it only after the picker returns a Uri. "Scan" is the suggested document
     * name.
     */
    private fun onExportFormatChosen(isSingle: Boolean, which: Int) {
        val format = when {
            which == 0 -> ExportFormat.PDF
            which == 1 && isSingle -> ExportFormat.JPG
            else -> ExportFormat.ZIP
        }
        viewModel.exportFormat = format
        val docFormat = when (format) {
            ExportFormat.PDF -> App.CreateDocumentContract.DocumentFormat.PDF
            ExportFormat.ZIP -> App.CreateDocumentContract.DocumentFormat.ZIP
            ExportFormat.JPG -> App.CreateDocumentContract.DocumentFormat.JPG
        }
        exportLauncher.launch(App.CreateDocumentContract.DocumentRequest("Scan", docFormat))
    }

    /**
     * CANCELLING is set by the cancel button, by back navigation and by onCleared. The scan's
     * progress callback polls it through isCancelling.
     */
    enum class ScanState {
        IDLE, PROCESSING, CANCELLING, FAILED
    }

    /**
     * OK is a one-shot signal: the activity shows a snackbar and then resets it to NONE.
     */
    enum class SaveState {
        NONE, PROGRESS, OK
    }

    /**
     * Tracks a single option change in the sheet. PROGRESS shows the blocking overlay, and FAILED
     * shows the error view until it is dismissed.
     */
    enum class ActionState {
        NONE, PROGRESS, FAILED
    }

    /**
     * Holds the scanner state across configuration changes. Every Sane call runs in viewModelScope
     * on the main dispatcher, so LiveData values can be set directly. The one exception is
     * savePages, which works on the IO dispatcher and switches back to Main before touching
     * LiveData.
     */
    class ScanViewModel(val app: Application) : AndroidViewModel(app) {

        /**
         * Set by openDevice and reused as the default when the failed-device retry button calls
         * openDevice() with no argument.
         */
        private lateinit var currentDevice: Sane.DeviceInfo

        /**
         * Becomes true only when a save completes, in scanFinishedCoroutine. Adding a page,
         * deleting pages or starting a job sets it false. Back and Up ask for confirmation while
         * pages exist and it is false.
         */
        var isDirty: Boolean = false

        /**
         * Chosen in the export dialog before the picker opens. When it is null, savePages writes
         * nothing to the stream and the save log records "null".
         */
        var exportFormat: ExportFormat? = null

        /**
         * Called by the library manager with a library id, and ignores every id except "lib_sane".
         * The checks run in order, so an up-to-date library reports OK even if getStatus is
         * non-negative, and FAILED is reported only when no install is in progress.
         */
        private val libraryListener = fun(libId: String) {
            if (libId == "lib_sane") {
                when {
                    libraryManager.isUpToDate(libId) -> installStateLiveData.value = InstallState.OK
                    libraryManager.getStatus(libId) >= 0 -> installStateLiveData.value = InstallState.PROCESSING
                    libraryManager.hasFailed(libId) -> installStateLiveData.value = InstallState.FAILED
                    else -> installStateLiveData.value = InstallState.IDLE
                }
                // Progress is clamped to 0 because getStatus returns a negative value when no
                // install is in progress.
                val progressValue = libraryManager.getStatus(libId)
                // Example: a status of 40 shows 40, while a status of -1 shows 0.
                installProgressLiveData.value = if (progressValue < 0) 0 else progressValue
            }
        }

        /**
         * The listener is added while this property is initialized. Kotlin initializes properties
         * in declaration order, so libraryListener is declared above it to make sure a non-null
         * listener is registered. It is removed again in onCleared.
         */
        private val libraryManager: LibraryManager = (app as App).fileManager.also { it.addListener(libraryListener) }

        /**
         * Forwards each premium-state change to wifiLiveData, which drives the watermark warning
         * and the purchase tile.
         */
        private val wifiListener = fun(premium: Boolean) {
            wifiLiveData.value = premium
        }

        /**
         * Declared after wifiListener for the same reason as libraryManager, so the listener
         * exists when it is registered. It is removed in onCleared.
         */
        private val premiumManager: PremiumManager = (app as App).renderSession.also { it.addListener(wifiListener) }

        /**
         * Starts at INIT_NONE when the library is current, so the activity's observer calls
         * initSane at once. Otherwise it starts at NOT_INSTALLED and waits for the install
         * observer.
         */
        val screenStateLiveData: MutableLiveData<ScreenState> = MutableLiveData(
            when {
                libraryManager.isUpToDate("lib_sane") -> ScreenState.INIT_NONE
                else -> ScreenState.NOT_INSTALLED
            }
        )

        /**
         * FAILED is never an initial value here; it can only come later from libraryListener.
         */
        val installStateLiveData: MutableLiveData<InstallState> = MutableLiveData(
            when {
                libraryManager.isUpToDate("lib_sane") -> InstallState.OK
                libraryManager.getStatus("lib_sane") >= 0 -> InstallState.PROCESSING
                else -> InstallState.IDLE
            }
        )

        val installProgressLiveData: MutableLiveData<Int> = MutableLiveData(0)

        /**
         * Replaced with an empty list at the start of each search, then with the search result.
         */
        val devicesLiveData: MutableLiveData<List<Sane.DeviceInfo>> = MutableLiveData(emptyList<Sane.DeviceInfo>())

        /**
         * Holds the opened device's model, or null. The activity shows it as the title and falls
         * back to the default scan title on null.
         */
        val deviceLiveData: MutableLiveData<String?> = MutableLiveData<String?>()

        /**
         * The latest full option list. The options sheet and the toolbar subtitle both observe it,
         * and scan reads it for resolution, mode and area.
         */
        val optionsLiveData: MutableLiveData<List<Sane.OptionDescriptor>> = MutableLiveData(emptyList<Sane.OptionDescriptor>())

        val actionStateLiveData: MutableLiveData<ActionState> = MutableLiveData(ActionState.NONE)

        val scanStateLiveData: MutableLiveData<ScanState> = MutableLiveData(ScanState.IDLE)

        val scanProgressLiveData: MutableLiveData<Int> = MutableLiveData(0)

        /**
         * Pages in scan order. The list is always replaced, never mutated, so every change reaches
         * observers.
         */
        val pagesLiveData: MutableLiveData<List<Page>> = MutableLiveData(emptyList<Page>())

        /**
         * Starts from the current premium state and is kept current by wifiListener.
         */
        val wifiLiveData: MutableLiveData<Boolean> = MutableLiveData(premiumManager.isPremium())

        val saveStateLiveData: MutableLiveData<SaveState> = MutableLiveData(SaveState.NONE)

        /**
         * If the library is installed but not up to date and no install is running, the update
         * starts automatically instead of waiting for the install button.
         */
        init {
            if (screenStateLiveData.value == ScreenState.NOT_INSTALLED &&
                libraryManager.isInstalled("lib_sane") &&
                installStateLiveData.value == InstallState.IDLE
            ) {
                installLibrary()
            }
        }

        /**
         * Marks the screen as opening before the call starts. saneOpenDeviceCoroutine compares
         * against currentDevice, so a later tap on another device makes the earlier result be
         * ignored.
         */
        fun openDevice(device: Sane.DeviceInfo = currentDevice) {
            currentDevice = device
            screenStateLiveData.value = ScreenState.DEVICE_OPEN
            viewModelScope.launch {
                saneOpenDeviceCoroutine(device)
            }
        }

        /**
         * Clears the old list first so the grid does not show stale devices during the search.
         */
        fun searchDevices() {
            devicesLiveData.value = listOf()
            screenStateLiveData.value = ScreenState.DEVICES_SEARCH

            // Acquires a multicast lock during discovery when a WifiManager exists.
            // saneListDevicesCoroutine releases it once getDevices returns. Without a WifiManager
            // the lock is null and discovery runs without one.
            val mcLock = ContextCompat.getSystemService(app, WifiManager::class.java)
                ?.createMulticastLock("PrintHand:multicast")
            mcLock?.acquire()
            viewModelScope.launch {
                saneListDevicesCoroutine(mcLock)
            }
        }

        /**
         * Sets INIT_PROGRESS before the coroutine starts, so the progress view shows even if init
         * returns at once. The outcome also goes to analytics as "ok" or "failed" with the numeric
         * code.
         */
        fun initSane() {
            screenStateLiveData.value = ScreenState.INIT_PROGRESS
            viewModelScope.launch {
                // A native link failure is handed to the library manager and counts as error -1, so
                // init ends in INIT_OK or INIT_FAILED unless the manager rethrows it.
                val error = try {
                    Sane.init(
                        libraryManager.getInternalDir("lib_sane").absolutePath,
                        app.cacheDir.absolutePath,
                        false
                    )
                } catch (e: UnsatisfiedLinkError) {
                    libraryManager.handleLinkError("lib_sane", e)
                    -1
                }
                screenStateLiveData.value = when (error) {
                    0 -> ScreenState.INIT_OK
                    else -> ScreenState.INIT_FAILED
                }
                AnalyticsLogger.logScanInit(app, if (error == 0) "ok" else "failed", error.toString())
            }
        }

        /**
         * Starts a download or update. Progress and the result arrive asynchronously through
         * libraryListener.
         */
        fun installLibrary() {
            libraryManager.load("lib_sane")
        }

        /**
         * Shows the sheet's progress overlay. saneScanCoroutine clears it to NONE or sets FAILED
         * once the Sane call returns.
         */
        fun setOption(option: Sane.OptionDescriptor, value: Any) {
            actionStateLiveData.value = ActionState.PROGRESS
            viewModelScope.launch {
                saneScanCoroutine(option, value)
            }
        }

        /**
         * The options are published even when an error is reported. The screen only advances if it
         * is still OPTIONS_GET, so a back press during loading, which moves to DEVICES_LIST, is
         * not undone by a late result.
         */
        fun loadOptions() {
            screenStateLiveData.value = ScreenState.OPTIONS_GET
            viewModelScope.launch {
                val (error, options) = Sane.getOptions()
                optionsLiveData.value = options
                if (screenStateLiveData.value == ScreenState.OPTIONS_GET) {
                    screenStateLiveData.value = when (error) {
                        0 -> ScreenState.OPTIONS_OK
                        else -> ScreenState.OPTIONS_FAILED
                    }
                }
            }
        }

        /**
         * Decodes one page file with the shared options, which must be mutable so a Canvas can
         * draw on the bitmap. For users without premium it draws a diagonal text watermark first.
         * Returns null when decoding fails, and each caller then skips that page's image.
         */
        private fun renderPage(
            page: Page,
            options: BitmapFactory.Options
        ): Bitmap? {
            val bitmap = FileInputStream(page.file).use { fis ->
                BitmapFactory.decodeStream(fis, null, options)
            }
            if (bitmap != null) {
                if (!premiumManager.isPremium()) {
                    val canvas = Canvas(bitmap)
                    val watermark = app.getString(StringRes.watermark)
                    val watermarkPaint = Paint()
                    watermarkPaint.isAntiAlias = false
                    watermarkPaint.isLinearText = true
                    watermarkPaint.isSubpixelText = true
                    watermarkPaint.isFilterBitmap = true
                    watermarkPaint.isDither = false
                    watermarkPaint.style = Paint.Style.FILL
                    // Black with alpha 68 out of 255, a light translucent overlay.
                    watermarkPaint.color = Color.argb(68, 0, 0, 0)
                    watermarkPaint.textSize = 20f
                    val tf = Typeface.defaultFromStyle(Typeface.NORMAL)
                    watermarkPaint.typeface = tf
                    // Scales the font so the text is about as long as the page is tall. For
                    // example, if the text measures 200 px at size 20 on a 3508 px tall page, the
                    // size becomes 20 * 3508 / 200 = 350.8.
                    watermarkPaint.textSize = watermarkPaint.textSize * canvas.height / watermarkPaint.measureText(watermark)
                    // Moves the baseline down by half the text size so the text starts inside the
                    // page instead of above its top edge.
                    canvas.translate(0f, watermarkPaint.textSize / 2)
                    // Angle of the page diagonal. For a 2480 x 3508 page, atan2(3508, 2480) is
                    // about 54.7 degrees, so the text is turned from the top-left corner toward
                    // the bottom-right.
                    val diag = Math.toDegrees(Math.atan2(canvas.height.toDouble(), canvas.width.toDouble())).toFloat()
                    canvas.rotate(diag)
                    canvas.drawText(watermark, 0f, 0f, watermarkPaint)
                }
                return bitmap
            } else {
                return null
            }
        }

        // Resolution of the next page, 72 when the scanner reports none
        private fun pagesResolution(): Int {
            // For example, a Double 300.0 gives 300, and an option list with no "resolution" entry
            // gives 72.
            val value = optionsLiveData.value?.firstOrNull { it.name == "resolution" }?.value
            return when (value) {
                is Int -> value
                is Double -> value.toInt()
                else -> 72
            }
        }

        /**
         * Writes all pages to the picked document in the chosen format and reports the result
         * through saveStateLiveData, whose PROGRESS state blocks the activity's back handling.
         */
        fun savePages(uri: Uri) {
            saveStateLiveData.value = SaveState.PROGRESS
            // Keeps write access to the Uri beyond this request. The call happens on the main
            // thread before the background work starts.
            app.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Decoding, compressing and writing run on the IO dispatcher. Every LiveData write
            // from this coroutine goes through withContext(Dispatchers.Main).
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    // Only FileNotFoundException is caught; it resets the state to NONE. Otherwise
                    // the state is set to OK afterwards, including when the stream is null or a
                    // page fails to decode.
                    pagesLiveData.value?.also { pages ->
                        app.contentResolver.openOutputStream(uri)?.use { outputStream ->
                            val options = BitmapFactory.Options()
                            // Full-quality ARGB decoding. inSampleSize 1 keeps the full
                            // resolution, and inMutable is required for the watermark Canvas in
                            // renderPage.
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888
                            options.inDither = false
                            options.inMutable = true
                            options.inSampleSize = 1
                            when (exportFormat) {
                                ExportFormat.JPG -> {
                                    // Only the first page is written, at JPEG quality 90. This
                                    // format is only offered when there is a single page.
                                    val bitmap = renderPage(pages[0], options)
                                    bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                                }
                                ExportFormat.ZIP -> {
                                    // The zip stream wraps the document stream. finish() writes
                                    // the archive's closing records without closing the underlying
                                    // stream, which the outer use block closes.
                                    val zos = ZipOutputStream(outputStream)
                                    var ibmp = 0
                                    pages.forEach { page ->
                                        ibmp += 1
                                        val name = ibmp.toString()
                                        // Entries are numbered from 1 and padded to three digits,
                                        // so page 1 is "001.jpg" and page 12 is "012.jpg". Page
                                        // 1000 becomes "1000.jpg" because padStart never shortens.
                                        zos.putNextEntry(ZipEntry(name.padStart(3, '0') + ".jpg"))
                                        val bitmap = renderPage(page, options)
                                        bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, zos)
                                        zos.closeEntry()
                                    }
                                    zos.finish()
                                }
                                ExportFormat.PDF -> {
                                    val document = PdfDocument()
                                    var iPage = 0
                                    pages.forEach { page ->
                                        iPage += 1
                                        // PDF pages are sized in points at 72 per inch, using
                                        // integer division. For example, 2480 x 3508 px at 300 dpi
                                        // gives 595 x 841 points (178560 / 300 = 595.2,
                                        // truncated).
                                        val pageInfo = PdfDocument.PageInfo.Builder(
                                            page.width * 72 / page.resolution,
                                            page.height * 72 / page.resolution, iPage
                                        ).create()
                                        val pdfPage = document.startPage(pageInfo)
                                        val bitmap = renderPage(page, options)
                                        if (bitmap != null) {
                                            // Scales the whole bitmap into the whole page canvas,
                                            // so the image fills the page regardless of its pixel
                                            // density. A page that fails to decode stays blank but
                                            // is still added.
                                            pdfPage.canvas.drawBitmap(
                                                bitmap, Rect(0, 0, page.width, page.height),
                                                Rect(0, 0, pdfPage.canvas.width, pdfPage.canvas.height), null
                                            )
                                        }
                                        document.finishPage(pdfPage)
                                    }
                                    // The document is written only after every page is finished,
                                    // then closed to release its resources.
                                    document.writeTo(outputStream)
                                    document.close()
                                }
                                null -> {
                                }
                            }
                        }
                    }
                } catch (e: FileNotFoundException) {
                    // The failure is recorded and the state goes straight back to NONE, so no
                    // "saved" snackbar appears and isDirty stays unchanged.
                    AnalyticsLogger.recordException(e)
                    withContext(Dispatchers.Main) {
                        saveStateLiveData.value = SaveState.NONE
                    }
                    return@launch
                }
                // Runs on Main because it sets LiveData directly.
                withContext(Dispatchers.Main) {
                    scanFinishedCoroutine()
                }
            }
        }

        /**
         * Scans one page into a new cache file and appends it to pagesLiveData when the scan
         * succeeds without being cancelled. Progress is reported through isCancelling while
         * Sane.scan runs.
         */
        fun scan() {
            scanStateLiveData.value = ScanState.PROCESSING
            scanProgressLiveData.value = 0
            viewModelScope.launch {
                // A random UUID with the dashes removed names the file, so repeated scans never
                // overwrite each other and page file names stay unique as selection keys.
                val outputPath = File(
                    app.externalCacheDir,
                    UUID.randomUUID().toString().replace("-", "")
                )
                // Read before scanning so the page records the resolution it was scanned at, even
                // if options change later.
                val resolution = pagesResolution()
                val (error, width, height) = Sane.scan(outputPath.absolutePath) { progress -> isCancelling(progress) }
                // Cancellation takes precedence, so a cancelled scan is logged as "cancelled"
                // whatever error code it returns.
                val resultStr = when {
                    scanStateLiveData.value == ScanState.CANCELLING -> "cancelled"
                    error == 0 -> "ok"
                    else -> "failed"
                }
                val options = optionsLiveData.value
                // Any non-string or missing mode is logged as an empty string, and a missing
                // resolution likewise.
                val mode = options?.firstOrNull { it.name == "mode" }?.value as? String ?: ""
                val resolutionStr = when (val value = options?.firstOrNull { it.name == "resolution" }?.value) {
                    is Int -> value.toString()
                    is Double -> value.toInt().toString()
                    else -> ""
                }

                fun intValue(name: String): Int = when (val value = options?.firstOrNull { it.name == name }?.value) {
                    is Int -> value
                    is Double -> value.toInt()
                    else -> 0
                }

                // The scan area for analytics, in the option's units. For example, tl-x 0 and br-x
                // 215 give "215". Missing corner values count as 0.
                val widthStr = (intValue("br-x") - intValue("tl-x")).toString()
                val heightStr = (intValue("br-y") - intValue("tl-y")).toString()
                // Cancelled or failed scans leave the page list unchanged. A successful scan also
                // marks the job as having unsaved pages.
                if (error == 0 && scanStateLiveData.value != ScanState.CANCELLING) {
                    pagesLiveData.value = (pagesLiveData.value ?: emptyList()) + Page(outputPath, width, height, resolution)
                    isDirty = false
                }
                // Only the error code decides this. A cancelled scan that returns 0 goes to IDLE,
                // which hides the cancelling banner, while a cancel that returns an error shows
                // the error banner.
                scanStateLiveData.value = when (error) {
                    0 -> ScanState.IDLE
                    else -> ScanState.FAILED
                }
                AnalyticsLogger.logScanPage(app, resultStr, error.toString(), mode, resolutionStr, widthStr, heightStr)
            }
        }

        /**
         * Progress callback for Sane.scan. Progress stops updating once cancelling, so the
         * progress text freezes. The returned flag tells the scan whether a cancel was requested.
         */
        private fun isCancelling(progress: Int): Boolean {
            val cancelling = scanStateLiveData.value == ScanState.CANCELLING
            if (!cancelling) {
                scanProgressLiveData.value = progress
            }
            return scanStateLiveData.value == ScanState.CANCELLING
        }

        /**
         * Starts an empty job. Any pages from an earlier job on another device are dropped here,
         * not when leaving the job.
         */
        fun startScanJob() {
            pagesLiveData.value = listOf()
            screenStateLiveData.value = ScreenState.SCAN_JOB
            scanStateLiveData.value = ScanState.IDLE
            isDirty = false
        }

        /**
         * Clears the title and the options right away so the UI does not show the old device.
         * Sane.exit then runs in the background.
         */
        fun resetDevice() {
            deviceLiveData.value = null
            optionsLiveData.value = listOf()
            viewModelScope.launch {
                Sane.exit()
            }
        }

        /**
         * Called only from onCleared; it closes the Sane session through Sane.close.
         */
        private suspend fun saneInitCoroutine() {
            Sane.close()
        }

        // Suspend function to list available SANE devices and update the ViewModel.
        private suspend fun saneListDevicesCoroutine(
            lock: WifiManager.MulticastLock?
        ) {
            // The lock is released as soon as discovery returns, whatever the status.
            val (status, list) = Sane.getDevices()
            lock?.release()
            devicesLiveData.value = list
            // A success with no devices shows the empty view, and any non-zero status shows the
            // failure view.
            screenStateLiveData.value = if (status == 0) {
                if (list.isNotEmpty()) ScanActivity.ScreenState.DEVICES_LIST else ScanActivity.ScreenState.DEVICES_EMPTY
            } else {
                ScanActivity.ScreenState.DEVICES_FAILED
            }
            AnalyticsLogger.logScanSearchDevices(
                app,
                if (status == 0) "ok" else "failed",
                status.toString(),
                list.size.toString()
            )
        }

        // Suspend function to open a SANE device and update the ViewModel with the result.
        private suspend fun saneOpenDeviceCoroutine(
            item: Sane.DeviceInfo
        ) {
            val status = Sane.open(item.name)
            // Applies the result only if the screen is still opening this same device. After a
            // back press or a tap on another device, the earlier outcome is not shown or logged.
            if (screenStateLiveData.value == ScanActivity.ScreenState.DEVICE_OPEN &&
                item == currentDevice) {
                deviceLiveData.value = if (status == 0) item.model else null
                screenStateLiveData.value = if (status == 0) {
                    ScanActivity.ScreenState.DEVICE_OK
                } else {
                    ScanActivity.ScreenState.DEVICE_FAILED
                }
                AnalyticsLogger.logScanOpenDevice(
                    app,
                    if (status == 0) "ok" else "failed",
                    status.toString(),
                    item.name.substringBefore(":"),
                    item.model,
                    item.vendor
                )
            }
        }

        // Suspend function to set an option and refresh the option list.
        private suspend fun saneScanCoroutine(
            option: Sane.OptionDescriptor,
            value: Any?
        ) {
            // Options are addressed by their index in the option list, not by name.
            val status = Sane.setOption(option.index, value)
            // The full option list is reloaded after a successful change, because setting one
            // option can change others. Their values, ranges and settable flags may all differ
            // afterwards.
            val list = if (status == 0) Sane.getOptions().second else emptyList()
            actionStateLiveData.value = if (status == 0) {
                ScanActivity.ActionState.NONE
            } else {
                ScanActivity.ActionState.FAILED
            }
            // An empty list, whether from a failure or an empty reload, keeps the previously shown
            // options.
            if (list.isNotEmpty()) {
                optionsLiveData.value = list
            }
        }

        /**
         * Marks the pages as saved and raises the one-shot OK state. It logs the format and the
         * page count, or -1 when the page list is null.
         */
        private suspend fun scanFinishedCoroutine() {
            isDirty = true
            saveStateLiveData.value = ScanActivity.SaveState.OK
            val format =
                when (exportFormat) {
                    ScanActivity.ExportFormat.JPG -> "jpg"
                    ScanActivity.ExportFormat.ZIP -> "zip"
                    ScanActivity.ExportFormat.PDF -> "pdf"
                    else -> "null"
                }
            val count = pagesLiveData.value?.size ?: -1
            AnalyticsLogger.logScanSave(app, format, count)
        }

        /**
         * Runs when the activity finishes for good. The listeners are removed first so the
         * managers stop calling into this view model.
         */
        override fun onCleared() {
            super.onCleared()
            libraryManager.removeListener(libraryListener)
            premiumManager.removeListener(wifiListener)
            // Any scan still polling isCancelling now sees a cancel request.
            scanStateLiveData.value = ScanState.CANCELLING
            // Skips shutdown when Sane was never initialized. The cleanup runs in the
            // application's coroutine scope because viewModelScope is already cancelled at this
            // point.
            if (screenStateLiveData.value != ScreenState.NOT_INSTALLED &&
                screenStateLiveData.value != ScreenState.INIT_NONE &&
                screenStateLiveData.value != ScreenState.INIT_FAILED) {
                (app as App).coroutineScope.launch {
                    // Exits the device session only in the states where a device may be open, then
                    // always closes Sane.
                    if (arrayOf(ScreenState.DEVICE_OPEN, ScreenState.OPTIONS_GET, ScreenState.SCAN_JOB)
                            .contains(screenStateLiveData.value)) {
                        Sane.exit()
                    }
                    saneInitCoroutine()
                }
            }
        }
    }

    /**
     * Bottom sheet listing the current device's options. It uses the activity-scoped
     * ScanViewModel, so edits here go through the same Sane session. Each row type is chosen from
     * the option's type and constraint. At most one text or list row is expanded at a time,
     * tracked by option name in selectedKey.
     */
    class OptionsSheet : BottomSheetDialogFragment(LayoutIds.scan_options) {

        // ViewHolder classes

        private inner class SwitchViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.scan_option_switch, parent, false)) {
            val titleView = itemView.findViewById<TextView>(IdRes.option_title)
            val subtitleView = itemView.findViewById<TextView>(IdRes.option_description)
            val switch = itemView.findViewById<SwitchCompat>(IdRes.check)

            /**
             * Sends the opposite of the shown state. The switch itself is redrawn only when the
             * reloaded options arrive.
             */
            init {
                itemView.setOnClickListener {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    val option = options[adapterPosition]
                    viewModel.setOption(option, !switch.isChecked)
                }
            }
        }

        /**
         * Row for an option with a fixed set of values. When expanded it shows a nested list of
         * choices, and tapping one sends that value to the scanner.
         */
        private inner class ListOptionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.scan_option_list, parent, false)) {
            val titleView = itemView.findViewById<TextView>(IdRes.option_title)
            val subtitleView = itemView.findViewById<TextView>(IdRes.option_description)
            val expandButton = itemView.findViewById<View>(IdRes.option_header)
            val valueView = itemView.findViewById<TextView>(IdRes.option_value)
            /**
             * Filled during bind from the option's possible values with nulls dropped, then read
             * by the nested adapter.
             */
            val items: MutableList<Any> = mutableListOf()
            var selectedValue: Any? = null
            /**
             * Unit pattern from formatUnit, applied to each choice's label.
             */
            var format: String = "%s"
            val itemList = itemView.findViewById<RecyclerView>(IdRes.list)

            init {
                // Tapping the expanded row collapses it. Tapping another row moves the expansion
                // to it and redraws both the old and the new row.
                expandButton.setOnClickListener {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    val option = options[adapterPosition]
                    if (option.name == selectedKey) {
                        // do collapse
                        selectedKey = null
                        optionsAdapter.notifyItemChanged(adapterPosition)
                    } else {
                        // do expand
                        val selPos = options.indexOfFirst { it.name == selectedKey }
                        selectedKey = option.name
                        optionsAdapter.notifyItemChanged(selPos)
                        optionsAdapter.notifyItemChanged(adapterPosition)
                    }
                }
                itemList.layoutManager = LinearLayoutManager(requireContext())
                // Each list row owns its own choice adapter over items, refreshed during bind with
                // notifyDataSetChanged.
                itemList.adapter = object : RecyclerView.Adapter<ChoiceViewHolder>() {
                    override fun getItemCount(): Int = items.size

                    override fun onBindViewHolder(holder: ChoiceViewHolder, position: Int) {
                        val item = items[position]
                        // The option's current value is marked by equality, so an Int choice 300
                        // matches an Int value 300.
                        holder.radioButton.isChecked = item == selectedValue
                        val context = holder.itemView.context
                        holder.label.text =
                            formatValue(item, context)?.let { String.format(format, it) }
                    }

                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceViewHolder {
                        return ChoiceViewHolder(parent)
                    }
                }
            }

            /**
             * One selectable value inside an expanded list row.
             */
            private inner class ChoiceViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.scan_option_choice, parent, false)) {
                val radioButton = itemView.findViewById<RadioButton>(IdRes.check)
                val label = itemView.findViewById<TextView>(IdRes.label)

                init {
                    itemView.setOnClickListener {
                        // Both this choice and its parent row must still be bound, since the click
                        // reads positions from both adapters.
                        if (adapterPosition == RecyclerView.NO_POSITION || this@ListOptionViewHolder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                        val item = items[adapterPosition]
                        // Tapping the already selected value sends nothing.
                        if (item != selectedValue) {
                            val option = options[this@ListOptionViewHolder.adapterPosition]
                            viewModel.setOption(option, item)
                        }
                    }
                }
            }
        }

        /**
         * Row for a free-form number or text option. When expanded it shows an input field, and
         * the value is sent when the IME action is Done.
         */
        private inner class TextOptionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.scan_option_text, parent, false)) {
            val titleView = itemView.findViewById<TextView>(IdRes.option_title)
            val subtitleView = itemView.findViewById<TextView>(IdRes.option_description)
            val changeButton = itemView.findViewById<View>(IdRes.option_header)
            val valueView = itemView.findViewById<TextView>(IdRes.option_value)
            val inputLayout = itemView.findViewById<TextInputLayout>(IdRes.option_input)

            init {
                changeButton.setOnClickListener {
                    onCheckClick(this)
                }
                // The end icon submits through the same path as the keyboard's Done key.
                inputLayout.setEndIconOnClickListener {
                    inputLayout.editText?.onEditorAction(EditorInfo.IME_ACTION_DONE)
                }
                inputLayout.editText?.setOnEditorActionListener { v, actionId, event ->
                    onEditorAction(v, actionId, event)
                }
            }

            /**
             * Same expand and collapse rules as the list row, keyed by option name.
             */
            private fun onCheckClick(holder: TextOptionViewHolder) {
                if (holder.adapterPosition == RecyclerView.NO_POSITION) return
                val option = options[holder.adapterPosition]
                if (option.name == selectedKey) {
                    // do collapse
                    selectedKey = null
                    optionsAdapter.notifyItemChanged(holder.adapterPosition)
                } else {
                    // do expand
                    val selPos = options.indexOfFirst { it.name == selectedKey }
                    selectedKey = option.name
                    optionsAdapter.notifyItemChanged(selPos)
                    optionsAdapter.notifyItemChanged(holder.adapterPosition)
                }
            }

            /**
             * Converts the typed text to the same type as the option's current value. For example,
             * "1.5" becomes a Double for a Double option, while "abc" for an Int option becomes
             * null and is dropped. Returning false leaves the event unconsumed.
             */
            private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (adapterPosition == RecyclerView.NO_POSITION) return false
                    val option = options[adapterPosition]
                    inputLayout.editText?.text?.toString().let { text ->
                        val value: Any? = when (option.value) {
                            is Double -> text?.toDoubleOrNull()
                            is Int -> text?.toIntOrNull()
                            is String -> text
                            else -> ""
                        }
                        // Sends the value only when it parsed and differs from the current one, so
                        // confirming an unchanged value makes no Sane call.
                        if (value != null && option.value != value) {
                            viewModel.setOption(option, value)
                        }
                    }
                }
                return false
            }
        }

        /**
         * Row for options with no value: tapping it sends 0 as the value.
         */
        private inner class PurchaseViewHolderAlias(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.scan_option_button, parent, false)) {
            val titleView = itemView.findViewById<TextView>(IdRes.option_title)
            val subtitleView = itemView.findViewById<TextView>(IdRes.option_description)

            init {
                itemView.setOnClickListener {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    val option = options[adapterPosition]
                    viewModel.setOption(option, 0)
                }
            }
        }

        /**
         * Header row for option groups. Its divider is shown only when the header is not the first
         * row.
         */
        private inner class SeparatorViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.scan_option_group, parent, false)) {
            val divider = itemView.findViewById<View>(IdRes.divider)
            val headerView = itemView.findViewById<TextView>(IdRes.label)
        }

        // Properties

        private var selectedKey: String? = null

        /**
         * Obtained from the activity's ViewModelProvider, so it is the same instance that
         * ScanActivity uses.
         */
        private val viewModel: ScanViewModel by lazy {
            ViewModelProvider(requireActivity()).get(ScanViewModel::class.java)
        }

        /**
         * Local copy of the observed option list. The adapter reads only this copy, and
         * updateOptions replaces its contents.
         */
        private val options: MutableList<Sane.OptionDescriptor> = mutableListOf()

        /**
         * Flat adapter over options. The view type is the layout id of the row to inflate.
         */
        private val optionsAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder> = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount(): Int {
                return options.size
            }

            // Type 0 rows use the switch layout. Types 1 and 2 use text for constraint 0 or 1 and
            // a list for constraint 2. Type 3 uses text for constraint 0 and a list for constraint
            // 3. Type 4 uses the button layout, and type 5 the group header.
            override fun getItemViewType(position: Int): Int {
                val option = options[position]
                when (option.type) {
                    0 -> return LayoutIds.scan_option_switch
                    1, 2 -> {
                        when (option.constraintType) {
                            0, 1 -> return LayoutIds.scan_option_text
                            2 -> return LayoutIds.scan_option_list
                        }
                    }
                    3 -> {
                        when (option.constraintType) {
                            0 -> return LayoutIds.scan_option_text
                            3 -> return LayoutIds.scan_option_list
                        }
                    }
                    4 -> return LayoutIds.scan_option_button
                    5 -> return LayoutIds.scan_option_group
                }
                // Any other type and constraint pair falls through to 0, which onCreateViewHolder
                // rejects with an AssertionError.
                return 0
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val option = options[position]
                val context = holder.itemView.context
                when (holder) {
                    is SwitchViewHolder -> {
                        holder.titleView.text = formatOptionLabel(option, context)
                        holder.subtitleView.text = formatOptionTitle(option, context)
                        // A value that is not a Boolean shows as unchecked.
                        holder.switch.isChecked = (option.value as? Boolean) ?: false
                        // An option the scanner reports as not settable does not react to taps.
                        holder.itemView.isEnabled = option.settable
                    }
                    is ListOptionViewHolder -> {
                        holder.titleView.text = formatOptionLabel(option, holder.itemView.context)
                        holder.subtitleView.text = formatOptionTitle(option, holder.itemView.context)
                        holder.valueView.text = formatWithUnit(option, holder.itemView.context)
                        // Stored for the nested choice labels. For example, with unit code 4 each
                        // choice is drawn as the dpi pattern filled with its value.
                        holder.format = formatUnit(option, holder.itemView.context)
                        holder.selectedValue = option.value
                        holder.items.clear()
                        option.possibleValues?.let { holder.items.addAll(it.filterNotNull()) }
                        // The nested list must be refreshed here because the holder can be rebound
                        // to a different option.
                        holder.itemList.adapter?.notifyDataSetChanged()
                        val isExpanded = option.name == selectedKey
                        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            holder.valueView, 0, 0,
                            if (isExpanded) DrawableRes.ic_expand_less else DrawableRes.ic_expand_more, 0
                        )
                        // Only the row whose name equals selectedKey shows its choices, and the
                        // expand icon flips to match.
                        holder.itemList.visibility = if (isExpanded) View.VISIBLE else View.GONE
                        holder.expandButton.isEnabled = option.settable
                    }
                    is TextOptionViewHolder -> {
                        holder.titleView.text = formatOptionLabel(option, context)
                        holder.subtitleView.text = formatOptionTitle(option, context)
                        holder.valueView.text = formatWithUnit(option, context)
                        val isExpanded = option.name == selectedKey
                        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            holder.valueView, 0, 0,
                            if (isExpanded) DrawableRes.ic_expand_less else DrawableRes.ic_expand_more, 0
                        )
                        holder.inputLayout.visibility = if (isExpanded) View.VISIBLE else View.GONE
                        // Every bind resets the field to the current value, so text not confirmed
                        // with Done is replaced when the options reload.
                        holder.inputLayout.editText?.setText(formatOptionValue(option, context))
                        // The input type integer depends on the current value's Kotlin type. Int,
                        // Double and String each get a fixed code, and any other type gets 0.
                        holder.inputLayout.editText?.inputType = when (option.value) {
                            is Int -> 4098
                            is Double -> 12290
                            is String -> 1
                            else -> 0
                        }
                        // Filling the unit pattern with an empty value leaves only the unit text
                        // as the suffix. A unit-less option gets "".
                        holder.inputLayout.suffixText = String.format(formatUnit(option, context), "")
                        // The character counter is shown only for type 3 options, with the
                        // option's size as the limit.
                        holder.inputLayout.isCounterEnabled = option.type == 3
                        holder.inputLayout.counterMaxLength = option.size
                        // The helper line shows the range text from formatRange and is enabled
                        // only when the option has a range.
                        holder.inputLayout.helperText = formatRange(option, context)
                        holder.inputLayout.isHelperTextEnabled = option.range != null
                        holder.changeButton.isEnabled = option.settable
                    }
                    is PurchaseViewHolderAlias -> {
                        holder.titleView.text = formatOptionLabel(option, context)
                        holder.subtitleView.text = formatOptionTitle(option, context)
                        holder.itemView.isEnabled = option.settable
                    }
                    is SeparatorViewHolder -> {
                        // The first row needs no divider above it.
                        holder.divider.visibility = if (position > 0) View.VISIBLE else View.GONE
                        holder.headerView.text = formatOptionLabel(option, context)
                    }
                }
            }

            // Unknown view types fail fast instead of binding into the wrong row layout.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return when (viewType) {
                    LayoutIds.scan_option_switch -> SwitchViewHolder(parent)
                    LayoutIds.scan_option_list -> ListOptionViewHolder(parent)
                    LayoutIds.scan_option_text -> TextOptionViewHolder(parent)
                    LayoutIds.scan_option_button -> PurchaseViewHolderAlias(parent)
                    LayoutIds.scan_option_group -> SeparatorViewHolder(parent)
                    else -> throw AssertionError("Unknown type")
                }
            }
        }

        /**
         * Replaces the local copy and redraws the whole list. Passing null leaves the list empty.
         */
        private fun updateOptions(options: List<Sane.OptionDescriptor>?) {
            this.options.clear()
            if (options != null) {
                this.options.addAll(options)
            }
            // reset expanded if not settable
            val expandedOption = this.options.firstOrNull { it.name == selectedKey }
            // Collapses the expanded row if the reload made its option read-only, so a disabled
            // row is never left open.
            if (expandedOption != null && !expandedOption.settable) {
                selectedKey = null
            }
            optionsAdapter.notifyDataSetChanged()
        }

        // Implementation

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val toolbar = view.findViewById<MaterialToolbar>(IdRes.toolbar)
            // The expanded-state toolbar's navigation button closes the sheet.
            toolbar.setNavigationOnClickListener { dismiss() }

            val appBar = view.findViewById<View>(IdRes.options_app_bar)
            val recyclerView = view.findViewById<RecyclerView>(IdRes.list)
            BaseActivity.applyContentInsets(recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(requireContext())
            recyclerView.adapter = optionsAdapter

            BaseActivity.applyAppBarInsets(view.findViewById(IdRes.app_bar))

            val errorView = view.findViewById<View>(IdRes.options_error)
            // Dismissing the error only resets the action state; the option keeps the value the
            // scanner last reported.
            view.findViewById<View>(IdRes.options_error_dismiss).setOnClickListener {
                viewModel.actionStateLiveData.value = ActionState.NONE
            }

            val progressView = view.findViewById<View>(IdRes.options_progress)
            // An empty listener makes the overlay clickable, so taps do not reach the rows under
            // it while an option change runs.
            view.findViewById<View>(IdRes.options_progress_overlay).setOnClickListener {
                // consumes clicks on the progress overlay
            }

            val bottomSheetDialog = dialog as BottomSheetDialog
            // Lets the sheet rest between collapsed and expanded instead of sizing to its content.
            // This is why the margin and header logic below depends on the sheet's position.
            bottomSheetDialog.behavior.isFitToContents = false

            // Each lazy value keeps the layout's original margin from its first read. Every update
            // then adds the offset to that base instead of to the previous result.
            val errorBottomMargin = lazy { (errorView.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0 }
            val progressContent = view.findViewById<View>(IdRes.options_progress_content)
            val progressBottomMargin = lazy { (progressContent.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0 }

            // shifts the bottom margins by the sheet's distance from its expanded offset
            fun updateBottomMargins(sheetTop: Int) {
                // Offset is how far the sheet sits below its fully expanded position. For example,
                // with an expanded offset of 48 and a sheet top of 848, the error and progress
                // content are raised by 800 px and stay within the visible part of the sheet.
                val offset = sheetTop - bottomSheetDialog.behavior.expandedOffset
                val errorParams = errorView.layoutParams as ViewGroup.MarginLayoutParams
                errorParams.bottomMargin = errorBottomMargin.value + offset
                errorView.layoutParams = errorParams
                val progressParams = progressContent.layoutParams as ViewGroup.MarginLayoutParams
                progressParams.bottomMargin = progressBottomMargin.value + offset
                progressContent.layoutParams = progressParams
            }

            fun updateHeader(state: Int) {
                // The toolbar appears only when the sheet is fully expanded, and the separate app
                // bar in every other state.
                toolbar.visibility = if (state == BottomSheetBehavior.STATE_EXPANDED) View.VISIBLE else View.GONE
                appBar.visibility = if (state == BottomSheetBehavior.STATE_EXPANDED) View.GONE else View.VISIBLE
            }

            // Keeps the header and margins in step while the user drags or settles the sheet.
            bottomSheetDialog.behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    updateHeader(newState)
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    updateBottomMargins(bottomSheet.top)
                }

            })
            // The Material container that holds the sheet content. Insets and layout passes are
            // handled on it rather than on this fragment's view.
            bottomSheetDialog.findViewById<ViewGroup>(com.google.android.material.R.id.design_bottom_sheet)?.also { parent ->
                parent.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    // Recomputes the margins and header after every layout pass, including the
                    // first, before any slide or state callback fires.
                    override fun onGlobalLayout() {
                        updateBottomMargins(parent.top)
                        updateHeader(bottomSheetDialog.behavior.state)
                    }
                })
                // The container's original side margins are kept so the insets are added to them
                // only once.
                val leftMargin = lazy { (parent.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0 }
                val rightMargin = lazy { (parent.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0 }
                ViewCompat.setOnApplyWindowInsetsListener(parent) { _, insets ->
                    val barsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                    val cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
                    // Each side uses the larger of the system bar and display cutout insets.
                    val left = Math.max(barsInsets.left, cutoutInsets.left)
                    val top = Math.max(barsInsets.top, cutoutInsets.top)
                    val right = Math.max(barsInsets.right, cutoutInsets.right)
                    (parent.layoutParams as ViewGroup.MarginLayoutParams).also {
                        it.leftMargin = leftMargin.value + left
                        it.rightMargin = rightMargin.value + right
                    }.also { parent.layoutParams = it }
                    // The expanded sheet stops below the top inset. The same top value is also set
                    // as the container's bottom padding.
                    bottomSheetDialog.behavior.expandedOffset = top
                    parent.setPadding(parent.paddingLeft, parent.paddingTop, parent.paddingRight, top)
                    insets
                }
            }

            // Each option reload from the view model rebuilds the list.
            viewModel.optionsLiveData.observe(viewLifecycleOwner) { options -> updateOptions(options) }

            // Progress and error views follow the single shared action state, so a new change
            // clears an earlier error.
            viewModel.actionStateLiveData.observe(viewLifecycleOwner) { state ->
                progressView.visibility = if (state == ActionState.PROGRESS) View.VISIBLE else View.GONE
                errorView.visibility = if (state == ActionState.FAILED) View.VISIBLE else View.GONE
            }

        }

    }

    /**
     * Created through ViewModelProvider, so the same instance is returned after configuration
     * changes and shared with OptionsSheet.
     */
    private val viewModel: ScanViewModel by lazy {
        ViewModelProvider(this).get(ScanViewModel::class.java)
    }

    /**
     * The lazy lookups first run after setContentView in onCreate, so each view is found once in
     * the activity layout.
     */
    private val notInstalledView by lazy { findViewById<ViewGroup>(IdRes.not_installed) }
    private val installProgressView by lazy { findViewById<View>(IdRes.install_progress) }
    /**
     * Shows the library install percentage, not a page count.
     */
    private val pageCountView by lazy { findViewById<TextView>(IdRes.install_progress_text) }
    private val installFailedView by lazy { findViewById<ViewGroup>(IdRes.install_failed) }
    private val initProgressView by lazy { findViewById<View>(IdRes.init_progress) }
    private val initFailedView by lazy { findViewById<ViewGroup>(IdRes.init_failed) }
    private val devicesSearchView by lazy { findViewById<View>(IdRes.devices_search) }
    private val devicesFailedView by lazy { findViewById<ViewGroup>(IdRes.devices_failed) }
    private val devicesEmptyView by lazy { findViewById<ViewGroup>(IdRes.devices_empty) }
    private val devicesRefreshAndListView by lazy { findViewById<SwipeRefreshLayout>(IdRes.devices_refresh) }
    /**
     * Holds the devices shown in the device grid, refilled by the devicesLiveData observer and
     * read by DeviceViewHolder clicks.
     */
    private val pages: MutableList<Sane.DeviceInfo> = mutableListOf()
    private val devicesListView by lazy { findViewById<RecyclerView>(IdRes.devices_list) }
    private val deviceOpenView by lazy { findViewById<View>(IdRes.device_open) }
    private val deviceFailedView by lazy { findViewById<ViewGroup>(IdRes.device_failed) }
    private val optionsGetView by lazy { findViewById<View>(IdRes.options_get) }
    private val optionsFailedView by lazy { findViewById<ViewGroup>(IdRes.options_failed) }
    private val pagesEmptyView by lazy { findViewById<ViewGroup>(IdRes.pages_empty) }
    /**
     * Items of the page grid: an optional AddPageItem first, followed by Page entries in scan
     * order. Position-based lookups in the adapters and selection classes all read this list.
     */
    private val pageItems: MutableList<Any> = mutableListOf()
    private val pagesListView by lazy { findViewById<RecyclerView>(IdRes.pages_list) }
    private val scanButtonView by lazy { findViewById<ExtendedFloatingActionButton>(IdRes.scan_button) }
    private val scanErrorView by lazy { findViewById<View>(IdRes.scan_error) }
    private val scanProgressView by lazy { findViewById<View>(IdRes.scan_progress) }
    /**
     * Shows the scan progress percentage.
     */
    private val countView by lazy { findViewById<TextView>(IdRes.scan_progress_text) }
    private val scanCancellingView by lazy { findViewById<View>(IdRes.scan_cancelling) }
    private val saveButtonView by lazy { findViewById<FloatingActionButton>(IdRes.save_button) }
    /**
     * The first access also attaches a click consumer to the save overlay, so taps are blocked
     * while a save runs.
     */
    private val saveProgressView by lazy {
        findViewById<View>(IdRes.save_progress_overlay).setOnClickListener { onNoopClick(it) }
        findViewById<View>(IdRes.save_progress)
    }
    private val optionsButtonView by lazy { findViewById<FloatingActionButton>(IdRes.options_button) }
    /**
     * Selection over the page grid, keyed by page file name and stored as strings so it survives
     * state saving. Any page can be selected, and selection changes drive the contextual action
     * mode through SelectionCallback.
     */
    private val selectionTracker by lazy {
        SelectionTracker.Builder(
            "scan_pages_selection",
            pagesListView,
            FileNameIndexer(this),
            SelectionDetailsLookup(this),
            StorageStrategy.createStringStorage()
        )
            .withSelectionPredicate(SelectionPredicates.createSelectAnything())
            .build().also { tracker ->
                tracker.addObserver(SelectionCallback(this))
            }
    }

    /**
     * Up navigation from a job with unsaved pages asks first and only navigates after
     * confirmation. In every other case it behaves as usual.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (viewModel.screenStateLiveData.value == ScreenState.SCAN_JOB &&
            !viewModel.pagesLiveData.value.isNullOrEmpty() &&
            !viewModel.isDirty) {
            showDiscardConfirmation { super.onSupportNavigateUp() }
            return true
        } else {
            return super.onSupportNavigateUp()
        }
    }

    /**
     * Wires every stage's buttons to view-model steps, sets up the device and page grids, and
     * attaches the observers that move the screen state forward.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_scan)
        setSupportActionBar(findViewById<Toolbar>(IdRes.toolbar))
        BaseActivity.applyAppBarInsets(findViewById(IdRes.app_bar))

        notInstalledView.also { BaseActivity.applyContentInsets(it) }
            .also { it.findViewById<View>(IdRes.install_button).setOnClickListener { viewModel.installLibrary() } }

        installFailedView.also { BaseActivity.applyContentInsets(it) }
            .also { it.findViewById<View>(IdRes.install_retry_button).setOnClickListener { viewModel.installLibrary() } }

        initFailedView.also { BaseActivity.applyContentInsets(it) }

        devicesFailedView.also { BaseActivity.applyContentInsets(it) }
            .also { it.findViewById<View>(IdRes.devices_retry_button).setOnClickListener { viewModel.searchDevices() } }

        devicesEmptyView.also { BaseActivity.applyContentInsets(it) }
            .also { it.findViewById<View>(IdRes.devices_empty_refresh_button).setOnClickListener { viewModel.searchDevices() } }

        // The pull-to-refresh spinner is stopped at once because the search shows its own progress
        // view. A pull during a running search does not start another one.
        devicesRefreshAndListView.setOnRefreshListener {
            devicesRefreshAndListView.isRefreshing = false
            if (viewModel.screenStateLiveData.value != ScreenState.DEVICES_SEARCH) {
                viewModel.searchDevices()
            }
        }

        devicesListView.also { BaseActivity.applyContentInsets(it) }
            .also {
                // Device tiles share the scan grid's span count resource.
                it.layoutManager = GridLayoutManager(this, it.resources.getInteger(IntegerRes.scan_grid_span_count))
            }.also { recyclerView ->
                recyclerView.adapter = object : RecyclerView.Adapter<DeviceViewHolder>() {
                    override fun getItemCount(): Int = pages.size

                    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
                        val item = pages[position]
                        holder.also {
                            it.titleView?.text = item.name
                        }.also {
                            // The subtitle joins the device's vendor and type with a space.
                            it.subtitleView?.text = item.vendor + " " + item.type
                        }
                    }

                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
                        return DeviceViewHolder(parent)
                    }
                }
            }

        deviceFailedView.also { BaseActivity.applyContentInsets(it) }
            .also {
                it.findViewById<View>(IdRes.device_retry_button).setOnClickListener {
                    // Reopens the last device through openDevice's default argument.
                    viewModel.openDevice()
                }
            }

        optionsFailedView.also { BaseActivity.applyContentInsets(it) }
            .also {
                it.findViewById<View>(IdRes.options_retry_button).setOnClickListener {
                    viewModel.loadOptions()
                }
            }

        pagesEmptyView.also { BaseActivity.applyContentInsets(it) }

        pagesListView.also { BaseActivity.applyContentInsets(it) }
            .also { rv ->
                val layoutManager = GridLayoutManager(this, rv.resources.getInteger(IntegerRes.scan_grid_span_count))
                // The AddPageItem tile spans the full row, and each page takes one column.
                layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return when (pageItems[position]) {
                            is AddPageItem -> layoutManager.spanCount
                            else -> 1
                        }
                    }
                }
                rv.layoutManager = layoutManager
            }
            .also {
                it.adapter = ThumbnailAdapter(it, this)
            }

        // Restored after the page adapter is attached, so restored keys can be mapped to
        // positions.
        selectionTracker.onRestoreInstanceState(savedInstanceState)

        scanButtonView.setOnClickListener {
            viewModel.scan()
        }
        // Without premium, a warning about the watermark is shown first and the export dialog
        // opens only after the user continues.
        saveButtonView.setOnClickListener {
            if (viewModel.wifiLiveData.value != true) {
                MaterialAlertDialogBuilder(this)
                    .setTitle(StringRes.watermark_warning_title)
                    .setMessage(StringRes.watermark_warning_message)
                    .setPositiveButton(StringRes.watermark_warning_continue) { _, _ ->
                        showExportDialog()
                    }
                    .setNegativeButton(StringRes.cancel, null)
                    .show()
            } else {
                showExportDialog()
            }
        }
        optionsButtonView.setOnClickListener {
            // Opens a new options sheet each time. Its state comes from the shared view model.
            OptionsSheet().show(supportFragmentManager, "options")
        }

        findViewById<View>(IdRes.scan_error_dismiss_button).setOnClickListener {
            // Dismissing the error returns to IDLE, which hides the banner and re-enables the
            // scan, save and options buttons.
            viewModel.scanStateLiveData.value = ScanState.IDLE
        }

        findViewById<View>(IdRes.scan_cancel_button).setOnClickListener {
            // Only requests cancellation. The running scan notices it at its next progress
            // callback.
            viewModel.scanStateLiveData.value = ScanState.CANCELLING
        }

        // Back steps through the flow instead of leaving the activity while a device is being
        // opened or used.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (listOf(
                        ScreenState.DEVICE_OPEN,
                        ScreenState.DEVICE_FAILED,
                        ScreenState.OPTIONS_GET,
                        ScreenState.OPTIONS_FAILED
                    ).contains(viewModel.screenStateLiveData.value)) {
                    // A failed open has no session to reset. The other three states may have an
                    // open device, so it is reset before returning to the device list.
                    if (viewModel.screenStateLiveData.value != ScreenState.DEVICE_FAILED) {
                        viewModel.resetDevice()
                    }
                    viewModel.screenStateLiveData.value = ScreenState.DEVICES_LIST
                } else if (viewModel.screenStateLiveData.value == ScreenState.SCAN_JOB) {
                    // Back is ignored while a save is in progress. Otherwise the job is left at
                    // once or after the discard prompt when unsaved pages exist, cancelling any
                    // scan and resetting the device.
                    if (viewModel.saveStateLiveData.value != SaveState.PROGRESS) {
                        if (!viewModel.pagesLiveData.value.isNullOrEmpty() && !viewModel.isDirty) {
                            showDiscardConfirmation {
                                viewModel.scanStateLiveData.value = ScanState.CANCELLING
                                viewModel.screenStateLiveData.value = ScreenState.DEVICES_LIST
                                viewModel.resetDevice()
                            }
                        } else {
                            viewModel.scanStateLiveData.value = ScanState.CANCELLING
                            viewModel.screenStateLiveData.value = ScreenState.DEVICES_LIST
                            viewModel.resetDevice()
                        }
                    }
                } else {
                    // Outside the device and job states, back is handled by BaseActivity.
                    this@ScanActivity.performDefaultBack(this)
                }
            }
        })

        // Maps each ScreenState to its container and starts the next step for the transient
        // states. The job views also check the page list and scan state, since those are observed
        // separately and may change first.
        viewModel.screenStateLiveData.observe(this) { screenState ->
            initProgressView.visibility = if (screenState == ScreenState.INIT_PROGRESS) View.VISIBLE else View.GONE
            initFailedView.visibility = if (screenState == ScreenState.INIT_FAILED) View.VISIBLE else View.GONE
            devicesSearchView.visibility = if (screenState == ScreenState.DEVICES_SEARCH) View.VISIBLE else View.GONE
            devicesFailedView.visibility = if (screenState == ScreenState.DEVICES_FAILED) View.VISIBLE else View.GONE
            devicesEmptyView.visibility = if (screenState == ScreenState.DEVICES_EMPTY) View.VISIBLE else View.GONE
            devicesRefreshAndListView.visibility = if (screenState == ScreenState.DEVICES_LIST) View.VISIBLE else View.GONE
            deviceOpenView.visibility = if (screenState == ScreenState.DEVICE_OPEN) View.VISIBLE else View.GONE
            deviceFailedView.visibility = if (screenState == ScreenState.DEVICE_FAILED) View.VISIBLE else View.GONE
            optionsGetView.visibility = if (screenState == ScreenState.OPTIONS_GET) View.VISIBLE else View.GONE
            optionsFailedView.visibility = if (screenState == ScreenState.OPTIONS_FAILED) View.VISIBLE else View.GONE
            pagesEmptyView.visibility = if (screenState == ScreenState.SCAN_JOB && viewModel.pagesLiveData.value?.isEmpty() ?: true) View.VISIBLE else View.GONE
            pagesListView.visibility = if (screenState == ScreenState.SCAN_JOB && viewModel.pagesLiveData.value?.isNotEmpty() ?: false) View.VISIBLE else View.GONE
            scanButtonView.visibility = if (screenState == ScreenState.SCAN_JOB) View.VISIBLE else View.GONE
            scanProgressView.visibility = if (screenState == ScreenState.SCAN_JOB && viewModel.scanStateLiveData.value == ScanState.PROCESSING) View.VISIBLE else View.GONE
            scanCancellingView.visibility = if (screenState == ScreenState.SCAN_JOB && viewModel.scanStateLiveData.value == ScanState.CANCELLING) View.VISIBLE else View.GONE
            scanErrorView.visibility = if (screenState == ScreenState.SCAN_JOB && viewModel.scanStateLiveData.value == ScanState.FAILED) View.VISIBLE else View.GONE
            saveButtonView.visibility = if (screenState == ScreenState.SCAN_JOB) View.VISIBLE else View.GONE
            optionsButtonView.visibility = if (screenState == ScreenState.SCAN_JOB) View.VISIBLE else View.GONE

            // Starts the next step for each transient state. For example, INIT_OK starts the
            // device search, and OPTIONS_OK opens an empty scan job.
            if (screenState == ScreenState.INIT_NONE) {
                viewModel.initSane()
            }
            if (screenState == ScreenState.INIT_OK) {
                viewModel.searchDevices()
            }
            if (screenState == ScreenState.DEVICE_OK) {
                viewModel.loadOptions()
            }
            if (screenState == ScreenState.OPTIONS_OK) {
                viewModel.startScanJob()
            }
        }

        // The install views are shown only while the screen is NOT_INSTALLED. Which one is shown
        // depends on the install state.
        viewModel.installStateLiveData.observe(this) { installState ->
            notInstalledView.visibility = if (viewModel.screenStateLiveData.value == ScreenState.NOT_INSTALLED && installState == InstallState.IDLE) View.VISIBLE else View.GONE
            installProgressView.visibility = if (viewModel.screenStateLiveData.value == ScreenState.NOT_INSTALLED && installState == InstallState.PROCESSING) View.VISIBLE else View.GONE
            installFailedView.visibility = if (viewModel.screenStateLiveData.value == ScreenState.NOT_INSTALLED && installState == InstallState.FAILED) View.VISIBLE else View.GONE

            // A finished install moves the screen to INIT_NONE, and the screen observer then calls
            // initSane.
            if (viewModel.screenStateLiveData.value == ScreenState.NOT_INSTALLED && installState == InstallState.OK) {
                viewModel.screenStateLiveData.value = ScreenState.INIT_NONE
            }
        }

        viewModel.installProgressLiveData.observe(this) { progress ->
            pageCountView.text = getString(StringRes.install_progress, progress)
        }

        // Copies the new device list into pages and redraws the grid. A null list leaves the grid
        // empty.
        viewModel.devicesLiveData.observe(this) { devices ->
            pages.clear()
            if (devices != null) {
                pages.addAll(devices)
            }
            devicesListView.adapter?.notifyDataSetChanged()
        }

        viewModel.deviceLiveData.observe(this) { deviceTitle ->
            setTitle(deviceTitle ?: getString(StringRes.scan_title))
        }

        // Scanning, saving and option editing are enabled only when no scan is running or
        // cancelling. Saving also needs at least one page.
        viewModel.scanStateLiveData.observe(this) { scanState ->
            scanButtonView.isEnabled = scanState == ScanState.IDLE || scanState == ScanState.FAILED
            scanProgressView.visibility = if (scanState == ScanState.PROCESSING && viewModel.screenStateLiveData.value == ScreenState.SCAN_JOB) View.VISIBLE else View.GONE
            scanCancellingView.visibility = if (scanState == ScanState.CANCELLING && viewModel.screenStateLiveData.value == ScreenState.SCAN_JOB) View.VISIBLE else View.GONE
            scanErrorView.visibility = if (scanState == ScanState.FAILED && viewModel.screenStateLiveData.value == ScreenState.SCAN_JOB) View.VISIBLE else View.GONE

            saveButtonView.isEnabled = (scanState == ScanState.IDLE || scanState == ScanState.FAILED) && viewModel.pagesLiveData.value?.isNotEmpty() ?: false
            optionsButtonView.isEnabled = scanState == ScanState.IDLE || scanState == ScanState.FAILED
        }

        viewModel.scanProgressLiveData.observe(this) { progress ->
            countView.text = getString(StringRes.scan_progress, progress)
        }

        viewModel.pagesLiveData.observe(this) { pages ->
            updatePages(pages)
        }

        // The snackbar shows once, and the state is reset to NONE straight after. Otherwise a
        // re-observed OK, for example after rotation, would show it again.
        viewModel.saveStateLiveData.observe(this) { saveState ->
            saveProgressView.visibility = if (saveState == SaveState.PROGRESS) View.VISIBLE else View.GONE
            if (saveState == SaveState.OK) {
                Snackbar.make(saveButtonView, StringRes.scan_saved, Snackbar.LENGTH_SHORT)
                    .setAnchorView(saveButtonView)
                    .show()
                viewModel.saveStateLiveData.value = SaveState.NONE
            }
        }

        // The subtitle follows every option reload, including changes made in the sheet.
        viewModel.optionsLiveData.observe(this) { options -> updateSubtitle(options) }

        // A change in the premium state removes the AddPageItem tile from the grid.
        viewModel.wifiLiveData.observe(this) { wifi ->
            removeAddItem(wifi)
        }

    }

    /**
     * Removes the first AddPageItem from pageItems, if there is one, and notifies only that
     * removal, so page tiles keep their views.
     */
    private fun removeAddItem(wifi: Boolean?) {
        val index = pageItems.indexOfFirst { it is AddPageItem }
        if (index < 0) {
            return
        }
        pageItems.removeAt(index)
        pagesListView.adapter?.notifyItemRemoved(index)
    }

    /**
     * Builds the toolbar subtitle from mode, resolution and scan area. For example, mode "Color",
     * 300 with a dpi unit and corners (0,0) to (210,297) in mm give the localized mode, the
     * formatted resolution and the mm pattern filled with "210x297", joined by ", ".
     */
    private fun updateSubtitle(options: List<Sane.OptionDescriptor>?) {
        var mode: String? = null
        var resolution: String? = null
        var area: String? = null
        var tl_x: Int? = null
        var tl_y: Int? = null
        var br_x: Int? = null
        var br_y: Int? = null
        var unit: String? = null
        options!!.forEach {
            when (it.name) {
                "mode" -> { mode = formatOptionValue(it, this) }
                "resolution" -> { resolution = formatWithUnit(it, this) }
                "tl-x" -> { tl_x = valueAsInteger(it); unit = formatUnit(it, this) }
                "tl-y" -> { tl_y = valueAsInteger(it) }
                "br-x" -> { br_x = valueAsInteger(it) }
                "br-y" -> { br_y = valueAsInteger(it) }
            }
        }
        // The area is shown only when all four corners are numeric and the tl-x unit is known. The
        // tl-x unit is used for both dimensions.
        if (tl_x != null && tl_y != null && br_x != null && br_y != null && unit != null) {
            area = String.format(unit!!, ((br_x?.minus(tl_x!!)).toString() + "x" + (br_y?.minus(tl_y!!)).toString()))
        }
        supportActionBar?.also { toolbar ->
            val subtitle = listOfNotNull(mode, resolution, area).joinToString(", ")
            // An empty subtitle becomes null, which hides the subtitle line instead of leaving an
            // empty one.
            toolbar.subtitle = subtitle.takeIf { it.isNotEmpty() }
        }
    }

    /**
     * Rebuilds pageItems from the page list: the AddPageItem first when wifiLiveData is not true,
     * then every page. The grid is redrawn, and the empty view, list visibility and save button
     * are updated.
     */
    private fun updatePages(pages: List<Page>?) {
        pagesEmptyView.visibility = if (viewModel.screenStateLiveData.value == ScreenState.SCAN_JOB && pages.isNullOrEmpty()) View.VISIBLE else View.GONE
        pagesListView.visibility = if (viewModel.screenStateLiveData.value == ScreenState.SCAN_JOB && !pages.isNullOrEmpty()) View.VISIBLE else View.GONE
        saveButtonView.isEnabled = (viewModel.scanStateLiveData.value == ScanState.IDLE || viewModel.scanStateLiveData.value == ScanState.FAILED) && !pages.isNullOrEmpty()
        val from = pageItems.size
        pageItems.clear()
        if (pages != null) {
            if (viewModel.wifiLiveData.value != true) {
                pageItems.add(AddPageItem())
            }
            pages.also { pageItems.addAll(it) }
        }
        pagesListView.adapter?.notifyDataSetChanged()
        // Scrolls to the last tile only when there is more than one page and the grid grew. For
        // example, going from 3 items to 4 scrolls to position 3, while a deletion does not
        // scroll.
        if ((pages?.size ?: 0) > 1 && pageItems.size > from) {
            pagesListView.smoothScrollToPosition(pageItems.size - 1)
        }
    }

    /**
     * The selection is written before the superclass saves the rest of the state, and onCreate
     * restores it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        selectionTracker.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Holds the AddPageItem tile; its button opens the purchase screen with "scan" as the source.
     */
    inner class PurchaseViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.scan_purchase_item, parent, false)) {
        init {
            itemView.findViewById<View>(IdRes.purchase_button).setOnClickListener {
                PurchaseActivity.startFrom(this@ScanActivity, "scan")
            }
        }
    }

    /**
     * Device tile; a click opens the device at its position in pages. Clicks on a holder that is
     * being rebound are ignored.
     */
    private inner class DeviceViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.scan_device_item, parent, false)) {
        val titleView: TextView? = itemView.findViewById(IdRes.device_name)
        val subtitleView: TextView? = itemView.findViewById(IdRes.device_description)
        init {
            itemView.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val device = pages[adapterPosition]
                viewModel.openDevice(device)
            }
        }
    }

    /**
     * Holds a page thumbnail; a click opens the page's image file in the viewer.
     */
    inner class PageViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.scan_page_item, parent, false)) {
        val imageView: ImageView = itemView.findViewById(IdRes.page_image)
        val cardView: MaterialCardView = itemView.findViewById(IdRes.page_card)

        init {
            imageView.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // The cast holds because ThumbnailAdapter creates this holder only for Page items.
                val page = pageItems[adapterPosition] as Page
                ImageViewerActivity.start(this@ScanActivity, page.file)
            }
        }
    }

    // Consumes clicks on the save progress overlay
    private fun onNoopClick(v: View) {

    }

    // RecyclerView.Adapter that supplies image and footer tiles.
    class ThumbnailAdapter(
        private val recyclerView: RecyclerView,
        private val activity: ScanActivity
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Computed once, on first bind, when the RecyclerView's resources are available.
         */
        private val thumbnailSize by lazy { computeThumbnailSize(recyclerView) }
        /**
         * View type values used to choose between page tiles and the purchase tile.
         */
        private val viewTypeImage = 1
        private val viewTypeFooter = 2

        // Converts density-independent pixels to actual pixels.
        private fun dpToPixels(value: Int): Int {
            // Converts using the current display density and truncates toward zero. For example,
            // 411 dp at density 2.625 gives 1078 px.
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value.toFloat(),
                recyclerView.resources.displayMetrics
            ).toInt()
        }

        // Calculates the thumbnail width from the screen width and the column count.
        private fun computeThumbnailSize(view: RecyclerView): Int {
            val configuration = view.resources.configuration
            // On devices whose smallest width is at least 960 dp, half of that width limits the
            // thumbnail. Otherwise the full smallest width does.
            val smallestMargin =
                if (configuration.smallestScreenWidthDp >= 960) {
                    dpToPixels(configuration.smallestScreenWidthDp) / 2
                } else {
                    dpToPixels(configuration.smallestScreenWidthDp) / 1
                }
            // The per-column share of the current screen width. It follows orientation, unlike the
            // smallest width.
            val gutterSize =
                dpToPixels(configuration.screenWidthDp) / view.resources.getInteger(IntegerRes.thumbnailColumns)
            // The smaller limit wins, minus the margin on both sides. For example, with 800 px
            // width, 2 columns and an 8 px margin, this gives min(800, 400) - 16 = 384 px.
            return min(smallestMargin, gutterSize) -
                    2 * view.resources.getDimensionPixelSize(DimenRes.scan_thumbnail_margin)
        }

        // Number of tiles to display.
        override fun getItemCount(): Int {
            // Counts the AddPageItem too, so positions match pageItems directly.
            return activity.pageItems.size
        }

        // Returns 1 for images and 2 for footer items.
        override fun getItemViewType(position: Int): Int {
            // Any item other than a Page or AddPageItem throws, since pageItems holds only those
            // two types.
            val item = activity.pageItems[position]
            return when (item) {
                is ScanActivity.Page -> viewTypeImage
                is ScanActivity.AddPageItem -> viewTypeFooter
                else -> throw IllegalArgumentException()
            }
        }

        // Creates a view holder for the given view type.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                viewTypeImage -> activity.PageViewHolder(parent)
                viewTypeFooter -> activity.PurchaseViewHolder(parent)
                else -> throw IllegalArgumentException()
            }
        }

        // Binds the data at the given position to the provided view holder.
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Sizes each thumbnail to the fixed width and the page's aspect ratio before loading
            // the image file with a crossfade. Only page tiles need binding.
            val item = activity.pageItems[position]
            if (item is ScanActivity.Page && holder is ScanActivity.PageViewHolder) {
                val imageView = holder.imageView
                val layoutParams = imageView.layoutParams as ViewGroup.LayoutParams
                layoutParams.width = thumbnailSize
                // For example, a 300 px thumbnail of a 2480 x 3508 page is 300 * 3508 / 2480 = 424
                // px tall, after integer truncation.
                layoutParams.height = thumbnailSize * item.height / item.width
                imageView.layoutParams = layoutParams
                imageView.load(item.file) {
                    crossfade(true)
                }
                // The card's checked state shows whether the page's file name is currently
                // selected.
                holder.cardView.setChecked(activity.selectionTracker.isSelected(item.file.name))
            }
        }
    }

    // Provides quick lookup between list positions and scanned page file names.
    class FileNameIndexer(
        private val activity: ScanActivity
    ) : ItemKeyProvider<String>(0) {
        /**
         * Maps selection keys (page file names) to grid positions and back, reading pageItems each
         * time so it tracks the current list.
         */
        override fun getPosition(key: String): Int {
            return findPositionByName(key)
        }

        /**
         * The AddPageItem has no file, so its position yields a null key and cannot be selected.
         */
        override fun getKey(position: Int): String? {
            return (activity.pageItems[position] as? ScanActivity.Page)?.file?.name
        }

        // Finds the adapter position of the page with the given file name.
        fun findPositionByName(name: String): Int {
            // A linear scan of the current pageItems; the first page with a matching file name
            // wins.
            activity.pageItems.forEachIndexed { index, item ->
                if ((item as? ScanActivity.Page)?.file?.name == name) {
                    return index
                }
            }
            // -1 means no page has that name, for example after the page was deleted.
            return -1
        }
    }

    // Provides ItemDetails for tiles when selection interactions occur.
    class SelectionDetailsLookup(
        private val activity: ScanActivity
    ) : ItemDetailsLookup<String>() {
        /**
         * Returns details for the tile under the touch, or null when the touch lands between
         * tiles, so the selection library ignores it.
         */
        override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<String>? {
            val view = activity.pagesListView.findChildViewUnder(e.x, e.y)
            if (view != null) {
                val viewHolder = activity.pagesListView.getChildViewHolder(view) as RecyclerView.ViewHolder
                return SelectionItemDetails(viewHolder, activity)
            }
            return null
        }
    }

    // Holds the position and identifier of a selectable tile.
    class SelectionItemDetails(
        private val holder: RecyclerView.ViewHolder,
        private val activity: ScanActivity
    ) : ItemDetailsLookup.ItemDetails<String>() {
        /**
         * The holder's current adapter position, which may differ from its position when the
         * details were created.
         */
        override fun getPosition(): Int {
            return holder.adapterPosition
        }

        /**
         * Reads the key at the holder's position, so a touch on the AddPageItem tile gives a null
         * key.
         */
        override fun getSelectionKey(): String? {
            return (activity.pageItems[getPosition()] as? ScanActivity.Page)?.file?.name
        }
    }

    /**
     * Starts the contextual action mode on the first selection change, keeps its title showing the
     * selected count, and finishes it once the selection is empty.
     */
    class SelectionCallback(private val activity: ScanActivity) : SelectionTracker.SelectionObserver<String>() {
        override fun onSelectionChanged() {
            super.onSelectionChanged()
            // Only one action mode exists at a time; later changes only update its title.
            if (activity.actionMode == null) {
                activity.actionMode = activity.startSupportActionMode(ActionModeCallback(activity))
            }
            // For example, three selected pages fill the selected_count string with 3.
            if (activity.selectionTracker.hasSelection()) {
                activity.actionMode?.title = activity.getString(StringRes.selected_count, activity.selectionTracker.selection.size())
            } else {
                activity.actionMode?.finish()
            }
        }
    }

    // ActionMode.Callback that controls contextual toolbar behaviour.
    class ActionModeCallback(
        private val activity: ScanActivity
    ) : ActionMode.Callback {

        /**
         * Returning true keeps the action mode active; the menu needs no changes on prepare.
         */
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return true
        }

        /**
         * The selection is cleared before actionMode is nulled. While it clears, the observer
         * still sees the existing mode and does not start a new one.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            activity.selectionTracker.clearSelection()
            activity.actionMode = null
        }

        /**
         * Delete asks for confirmation before removing pages. Select all selects every page's file
         * name and skips the AddPageItem. Returning true marks the item as handled.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                IdRes.delete ->
                    MaterialAlertDialogBuilder(activity).apply {
                        setTitle(StringRes.deleteTitle)
                        setMessage(StringRes.deleteMessage)
                        // Only the positive button removes the selected pages; cancelling leaves
                        // the selection and pages as they are.
                        setPositiveButton(StringRes.deleteButton) { _, _ ->
                            deleteSelectedFiles(activity)
                        }
                        setNegativeButton(StringRes.cancel, null)
                    }.show()
                IdRes.selectAll ->
                    activity.selectionTracker.setItemsSelected(
                        activity.pageItems
                            .filterIsInstance<ScanActivity.Page>()
                            .map { it.file.name }, true
                    )
            }
            return true
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater = mode.menuInflater
            if (inflater != null) {
                // The menu is inflated only when the mode supplies an inflater.
                inflater.inflate(MenuRes.scan_selection, menu)
            }
            // Keep the delete action on the bar, the rest goes to the overflow menu.
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                item.setShowAsAction(
                    if (item.itemId == IdRes.delete) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_NEVER
                )
            }
            return true
        }

        /**
         * Publishes a new page list without the selected file names. The pages observer then
         * rebuilds pageItems and the grid, and clearing isDirty makes leaving the job ask for
         * confirmation again.
         */
        private fun deleteSelectedFiles(activity: ScanActivity) {
            activity.viewModel.pagesLiveData.value =
                activity.viewModel.pagesLiveData.value
                    ?.filter { !activity.selectionTracker.isSelected(it.file.name) }
            activity.viewModel.isDirty = false
        }
    }
}
