/*
 * Runs an Android print service that shows the app's configured printers to the system print
 * framework and prints queued jobs through them. The discovery session publishes one PrinterInfo
 * per configured PrintSession, keyed by serial number. State tracking loads each printer's
 * attribute list, caches it in printerCapabilities and turns its paper, resolution, colour and
 * duplex options into PrinterCapabilitiesInfo. A queued job is checked against the printer, driver
 * library and premium rules, copied to cache, matched against the cached attributes and handed to
 * the printer's asynchronous execute call. Callbacks are bridged into coroutines on a main-thread
 * scope, and cancellation reaches the printer through PrintRenderCallback's return value.
 */
package com.torrofen.printhand

import app.analytics.AnalyticsLogger
import android.app.PendingIntent
import android.os.Build
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintJobId
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrintJob
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession
import app.assetdownload.LibraryManager
import com.torrofen.printhand.ui.BaseActivity.getErrorMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.printing.PreviewSource
import L1.ListUtils
import options.AttributeSet2.Attribute
import options.ColorModeList.ColorMode
import options.DuplexCapabilities.DuplexOption
import options.MediaCapabilities.PaperSize
import options.ResolutionOption
import app.premium.PremiumManager
import app.printing.PrintJobFilter
import app.printing.PrintResult
import app.printing.PrinterManager
import app.render.RenderSource
import com.hammermill.premium.R.drawable as DrawableRes
import com.hammermill.premium.R.string as StringRes
import print.session.PrintSession
import app.util2.PrinterLabelsKt.getPaperSizeLabel
import app.util2.PrinterLabelsKt.getPrinterLocation
import app.util2.PrinterLabelsKt.getPrinterName
import app.util2.PrinterLabelsKt.getQualityLabel as getResolutionLabel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.function.Consumer
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class AppPrintService : PrintService() {

  companion object {
    /**
     * Each entry pairs one category's selectable options with the option currently chosen.
     * onStartPrinterStateTracking writes it and onPrintJobQueued reads it, so a job queued before
     * tracking finished gets an empty list and no user settings.
     */
    val printerCapabilities = mutableMapOf<PrinterId, List<Pair<List<Attribute>, Attribute>>>()

    /**
     * Per-job fallback options: when the system attributes give no match, onPrintJobQueued takes
     * the entry of the same class as the category's current option.
     */
    val jobOptions = mutableMapOf<PrintJobId, MutableList<Attribute>>()

    /**
     * Per-job value passed unchanged to executeAsync; for connection type 11 a missing entry
     * blocks the job.
     */
    val jobSettings = mutableMapOf<PrintJobId, Any>()
  }

  /**
   * Coroutines here run on the main thread and are cancelled in onDestroy, so pending work ends
   * with the service.
   */
  private val scope = MainScope()

  private val app by lazy { application as App }

  private val printerManager: PremiumManager by lazy { (application as App).renderSession }

  private val printerRepository: PrinterManager by lazy { (applicationContext as App).printService }

  private val printSettings: LibraryManager by lazy { (applicationContext as App).fileManager }

  /**
   * Jobs the system asked to cancel; PrintRenderCallback reports membership back to the printer on
   * each progress call.
   */
  private val cancelledJobs: MutableList<PrintJob> = ArrayList()

  /**
   * Rebuilt from the repository on each access, so every lookup sees the current printer set;
   * serialNumber is matched against PrinterId.localId throughout.
   */
  private val printerList: List<PrintSession>
    get() = printerRepository.getPrinters().filterIsInstance<PrintSession>()

  private fun getDriverName(driver: RenderSource): String? {
    return app.resolveDriverName(driver)
  }

  // ---------------------------------------------------------------------------
  //  Lifecycle
  // ---------------------------------------------------------------------------

  override fun onCreatePrinterDiscoverySession(): PrinterDiscoverySession {
    return DiscoverySession()
  }

  override fun onDestroy() {
    super.onDestroy()
    scope.cancel()
  }

  // ---------------------------------------------------------------------------
  //  Job queue processing
  // ---------------------------------------------------------------------------

  override fun onPrintJobQueued(printJob: PrintJob) {
    // The job is started first because block() below is only permitted on a started job.
    printJob.start()

    val printer = printerList.firstOrNull {
      it.serialNumber == printJob.info.printerId?.localId
    }

    if (printer == null) {
      printJob.fail(getString(StringRes.printerNotConfigured))
      return
    }

    // A configured printer that is not ready is logged with its serial and the serials of all
    // configured printers before the job fails.
    if (!printer.isReady()) {
      AnalyticsLogger.logMessage(printer.serialNumber)
      AnalyticsLogger.logMessage(printerList.map { it.serialNumber }.toString())
      AnalyticsLogger.recordException(IllegalStateException("Printer not configured"))
      printJob.fail(getString(StringRes.printerNotConfigured))
      return
    }

    val driverInfo = printer.getPrinterInfo()
    val driverName = getDriverName(driverInfo)
    // Because && binds tighter than ||, the job is blocked when any of three cases holds: a known
    // driver is neither up to date nor installed; the user is not premium and the connection type
    // is not 11, 5 or 8; or the connection type is 11 and jobSettings has no entry for this job.
    if (driverName != null && !printSettings.isUpToDate(driverName) && !printSettings.isInstalled(driverName)
      || !printerManager.isPremium() && !arrayOf(11, 5, 8).contains(printer.connectionType)
      || printer.connectionType == 11 && jobSettings[printJob.id] == null
    ) {
      printJob.block(getString(StringRes.jobBlocked))
      return
    }

    scope.launch {
      // Step 1: load the driver library if needed
      val needsDownload = getDriverName(printer.getPrinterInfo())?.let { name ->
        val toDownload = if (printSettings.isUpToDate(name)) null else name
        // The result is true when there is no driver name or the library is up to date, because
        // both let calls yield null and the elvis gives true. Otherwise it waits for load's
        // callback, so false means loading failed; null callback results are ignored and the
        // coroutine keeps waiting.
        toDownload?.let {
          suspendCoroutine<Boolean> { settings ->
            printSettings.load(it) { _: Int?, result: Boolean? ->
              result?.let { settings.resume(it) }
            }
          }
        }
      } ?: true

      if (!needsDownload) {
        printJob.fail(getString(StringRes.libraryLoadFailed))
        return@launch
      }

      // Step 2: copy PFD to cache dir
      val pfd = printJob.document.data!!
      val srcFd = pfd.fileDescriptor
      // The copy runs on the IO dispatcher and returns either the File or the caught IOException,
      // so the caller tells the outcomes apart by type; the timestamp keeps file names apart.
      val fileCopy = withContext(Dispatchers.IO) {
        try {
          val copyFile = File(getExternalCacheDir(), "print_service_${System.currentTimeMillis()}")
          FileInputStream(srcFd).use { ins ->
            FileOutputStream(copyFile).use { outs ->
              ins.copyTo(outs)
            }
          }
          copyFile
        } catch (e: IOException) {
          e
        }
      }
      // An IOException is logged with the document name, and the type check below then fails the
      // job.
      if (fileCopy is IOException) {
        AnalyticsLogger.logMessage(printJob.document.info.name)
        AnalyticsLogger.recordException(fileCopy)
      }
      if (fileCopy !is File) {
        printJob.fail(getString(StringRes.documentReadFailed))
        return@launch
      }

      // Step 3: build document
      val library = PrintDocument(fileCopy, app)
      // Orientation follows the media size chosen in the system dialog; mediaSize must be set or
      // this throws.
      library.getOptionsBuilder().apply {
        value = (
          if (printJob.info.attributes.mediaSize!!.isPortrait)
            "orientation_portrait"
          else "orientation_landscape"
        )
      }

      // Step 4: build session parameters
      val caps = printerCapabilities[printJob.info.printerId].orEmpty()
      val jobOpts = jobOptions[printJob.id].orEmpty()
      // For each cached category the value comes from three sources in turn: the option whose name
      // equals the system attribute's id, then a jobOptions entry of the current option's class,
      // then the printer's current option. Example: a monochrome job maps to "gray" and picks the
      // option named "gray"; if there is none, it falls back.
      val userSettings = caps.mapTo(mutableListOf()) { (cat, current) ->
        val match = when (current) {
          is PaperSize -> {
            val id = printJob.info.attributes.mediaSize?.id
            id?.let { cat.firstOrNull { it.name == id } }
          }
          is ResolutionOption.Resolution -> {
            val id = printJob.info.attributes.resolution?.id
            id?.let { cat.firstOrNull { it.name == id } }
          }
          is ColorMode -> {
            val id = when (printJob.info.attributes.colorMode) {
              PrintAttributes.COLOR_MODE_MONOCHROME -> "gray"
              PrintAttributes.COLOR_MODE_COLOR -> "color"
              else -> null
            }
            id?.let { cat.firstOrNull { it.name == id } }
          }
          is DuplexOption -> if (android.os.Build.VERSION.SDK_INT >= 23) {
            val id = when (printJob.info.attributes.duplexMode) {
              PrintAttributes.DUPLEX_MODE_NONE -> "None"
              PrintAttributes.DUPLEX_MODE_LONG_EDGE -> "DuplexNoTumble"
              PrintAttributes.DUPLEX_MODE_SHORT_EDGE -> "DuplexTumble"
              else -> null
            }
            id?.let { cat.firstOrNull { it.name == id } }
          } else null
          else -> null
        }
        (match ?: jobOpts.firstOrNull { it.javaClass == current.javaClass }) ?: current
      }

      ListUtils.extractExtra(caps)?.let { ListUtils.applyExtra(userSettings, it) }

      val disableOpt = jobSettings[printJob.id]
      // The third argument is 3 when the job names pages and 0 otherwise. The fourth is true only
      // when those pages are something other than the single ALL_PAGES range: pages 1–3 give true,
      // while ALL_PAGES or no pages give false.
      val sessionParams = PrintSession.createOptionsSnapshot(
        printJob.info.copies,
        true,
        printJob.info.let { if (it.pages != null) 3 else 0 },
        printJob.info.pages?.let { !(it.size == 1 && it[0] == PageRange.ALL_PAGES) } ?: false,
        0,
        false,
        1,
      )

      // Step 5: print
      val result = suspendCoroutine<PrintResult> { cont ->
        printer.executeAsync(
          this@AppPrintService, "print_service", library,
          userSettings, printJob.info.copies, true, disableOpt, sessionParams,
          PrintRenderCallback(this@AppPrintService, printJob, cont)
        )
      }

      // A cancelled job was already cancelled by onRequestCancelPrintJob.
      if (result.succeeded) {
        // Only a succeeded result completes the job.
        printJob.complete()
      }
      // A failed result fails the job with the message from getErrorMessage; a result that neither
      // succeeded nor failed leaves the job state untouched.
      if (result.failed) {
        printJob.fail(getErrorMessage(this@AppPrintService, result))
      }
    }
  }

  /**
   * Records the job so that the running print sees PrintRenderCallback.matches return true.
   */
  override fun onRequestCancelPrintJob(printJob: PrintJob) {
    cancelledJobs.add(printJob)
    printJob.cancel()
  }

  /**
   * The id is built from serialNumber, so later lookups by localId find this session again; the
   * status starts idle and state tracking replaces it.
   */
  fun PrintSession.buildPrinterInfo(): PrinterInfo {
    val builder = PrinterInfo.Builder(
      generatePrinterId(serialNumber),
      getPrinterName(this, this@AppPrintService),
      PrinterInfo.STATUS_IDLE
    )
    builder.setDescription(getPrinterLocation(this, this@AppPrintService))
    val sdkInt = Build.VERSION.SDK_INT
    // The icon and info intent are set only from API 24, where PrinterInfo.Builder gained these
    // setters.
    if (sdkInt >= 24) {
      builder.setIconResourceId(
        when (connectionType) {
          0 -> DrawableRes.icPrinterWifi
          1 -> DrawableRes.icPrinterBluetooth
          3 -> DrawableRes.icPrinterComputer
          4 -> DrawableRes.icPrinterUsb
          5 -> DrawableRes.icPrinterComputer
          6 -> DrawableRes.icPrinterWifi
          8 -> DrawableRes.icPrinterCloud
          11 -> DrawableRes.icPrinterStorage
          12 -> DrawableRes.icPrinterWifi
          else -> DrawableRes.icPrinter
        }
      )
      // Using the serial's hash as the request code gives each printer its own PendingIntent. From
      // API 31 mutability must be stated explicitly, and FLAG_MUTABLE is chosen there.
      builder.setInfoIntent(
        PendingIntent.getActivity(
          this@AppPrintService.applicationContext,
          serialNumber.hashCode(),
          PrinterActivity.createIntent(this@AppPrintService.applicationContext, this, true),
          if (sdkInt >= 31) PendingIntent.FLAG_MUTABLE else 0
        )
      )
    }
    return builder.build()
  }

  /**
   * Publishes configured printers and loads capabilities on demand; the stop and destroy callbacks
   * do nothing.
   */
  inner class DiscoverySession : PrinterDiscoverySession() {

    override fun onStartPrinterDiscovery(priorityList: List<PrinterId>) {
      // Collects the ids this session currently shows whose localId matches no configured printer,
      // so removed printers disappear before the current set is re-added.
      val discoveredIds = getPrinters().map { it.id }.filterNot { id ->
        printerList.any { it.serialNumber == id.localId }
      }
      removePrinters(discoveredIds)
      addPrinters(printerList.map { it.buildPrinterInfo() })
    }

    override fun onStartPrinterStateTracking(printerId: PrinterId) {
      // An id with no configured printer is ignored and keeps no capabilities.
      printerList.firstOrNull { it.serialNumber == printerId.localId }?.let { printer ->
        scope.launch {
          // Get capabilities
          val caps = suspendCoroutine<List<Pair<List<Attribute>, Attribute>>?> { settings ->
            printerRepository.dispatchJob(printer) { result ->
              if (result.succeeded) {
                printer.loadAttributesAsync(this@AppPrintService, Consumer<Any?> { list ->
                  @Suppress("UNCHECKED_CAST")
                  settings.resume(list as List<Pair<List<Attribute>, Attribute>>)
                })
              } else {
                settings.resume(null)
              }
            }
          }
          var capsInfo: PrinterCapabilitiesInfo? = null
          if (caps != null) {
            // The list is cached before conversion, so queued jobs can use it even when no paper
            // size is usable.
            printerCapabilities[printerId] = caps
            val mediaSizes = mutableListOf<PrintAttributes.MediaSize>()
            var defaultSize: PrintAttributes.MediaSize? = null
            // Each side starts at Integer.MAX_VALUE so the first size's margin wins; each side
            // ends at the smallest value across all sizes.
            val minMargins = intArrayOf(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE)
            caps.firstOrNull { it.second is PaperSize }?.let { (options, current) ->
              options.forEach { option ->
                if (option is PaperSize && option.height != -1) {
                  // Dimensions are scaled by 1000/72 with integer division into the mils MediaSize
                  // takes; for example, a width of 595 gives 595000/72 = 8263.
                  val size = PrintAttributes.MediaSize(
                    option.name,
                    getPaperSizeLabel(option, this@AppPrintService),
                    option.width.toInt() * 1000 / 72,
                    option.height.toInt() * 1000 / 72
                  )
                  mediaSizes.add(size)
                  if (option === current) {
                    defaultSize = size
                  }
                  minMargins[0] = minOf(minMargins[0], option.marginLeft.toInt() * 1000 / 72)
                  minMargins[1] = minOf(minMargins[1], option.marginTop.toInt() * 1000 / 72)
                  minMargins[2] = minOf(minMargins[2], option.marginRight.toInt() * 1000 / 72)
                  minMargins[3] = minOf(minMargins[3], option.marginBottom.toInt() * 1000 / 72)
                }
              }
            }
            // Without a usable paper size no capabilities are built, and the printer is shown as
            // unavailable.
            capsInfo = if (mediaSizes.isEmpty()) {
              null
            } else {
              PrinterCapabilitiesInfo.Builder(printerId).apply {
                mediaSizes.forEach { size ->
                  addMediaSize(size, size === (defaultSize ?: mediaSizes.first()))
                }
                setMinMargins(PrintAttributes.Margins(minMargins[0], minMargins[1], minMargins[2], minMargins[3]))
                caps.firstOrNull { it.second is ResolutionOption.Resolution }?.let { (options, current) ->
                  options.forEach { option ->
                    if (option is ResolutionOption.Resolution) {
                      addResolution(
                        PrintAttributes.Resolution(
                          option.name,
                          getResolutionLabel(option, this@AppPrintService),
                          option.horizontalDpi,
                          option.verticalDpi
                        ),
                        option === current
                      )
                    }
                  }
                }
                // Names other than "gray" and "color" map to 0, which leaves the bitmask
                // unchanged; options "gray" and "color" give MONOCHROME or COLOR.
                var colorModes = 0
                var defaultColorMode = 0
                caps.firstOrNull { it.second is ColorMode }?.let { (options, current) ->
                  options.forEach { option ->
                    val mode = when (option.name) {
                      "gray" -> PrintAttributes.COLOR_MODE_MONOCHROME
                      "color" -> PrintAttributes.COLOR_MODE_COLOR
                      else -> 0
                    }
                    colorModes = colorModes or mode
                    if (option === current) {
                      defaultColorMode = mode
                    }
                  }
                }
                // Offer both modes when nothing or only monochrome is reported
                if (colorModes == 0 || colorModes == PrintAttributes.COLOR_MODE_MONOCHROME) {
                  colorModes = PrintAttributes.COLOR_MODE_COLOR or PrintAttributes.COLOR_MODE_MONOCHROME
                  defaultColorMode = PrintAttributes.COLOR_MODE_COLOR
                }
                setColorModes(colorModes, defaultColorMode)
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                  var duplexModes = 0
                  var defaultDuplexMode = 0
                  caps.firstOrNull { it.second is DuplexOption }?.let { (options, current) ->
                    options.forEach { option ->
                      val mode = when (option.name) {
                        "None" -> PrintAttributes.DUPLEX_MODE_NONE
                        "DuplexNoTumble" -> PrintAttributes.DUPLEX_MODE_LONG_EDGE
                        "DuplexTumble" -> PrintAttributes.DUPLEX_MODE_SHORT_EDGE
                        else -> 0
                      }
                      duplexModes = duplexModes or mode
                      if (option === current) {
                        defaultDuplexMode = mode
                      }
                    }
                  }
                  // Duplex is declared only when at least one known duplex name was seen.
                  if (duplexModes > 0) {
                    setDuplexModes(duplexModes, defaultDuplexMode)
                  }
                }
              }.build()
            }
          }
          // Set state
          getPrinters().firstOrNull { it.id == printerId }?.let { info ->
            addPrinters(
              listOf(
                PrinterInfo.Builder(info).apply {
                  // The update starts from the PrinterInfo already published, so a printer this
                  // session no longer shows is not re-added.
                  capsInfo?.let { setCapabilities(it) }
                }.setStatus(if (capsInfo == null) {
                  PrinterInfo.STATUS_UNAVAILABLE
                } else {
                  PrinterInfo.STATUS_IDLE
                }).build()
              )
            )
          }
        }
      }
    }

    override fun onStopPrinterDiscovery() {}
    override fun onStopPrinterStateTracking(printerId: PrinterId) {}
    override fun onDestroy() {}

    /**
     * Ids that match no configured printer are left out rather than re-added.
     */
    override fun onValidatePrinters(printerIds: List<PrinterId>) {
      val printers = printerIds.mapNotNull { id ->
        printerList.firstOrNull { it.serialNumber == id.localId }?.let { it.buildPrinterInfo() }
      }
      addPrinters(printers)
    }
  }

  /** The copied document, printed as a PDF file through the app's render delegate. */
  class PrintDocument private constructor(private val document: print.layout.PrintDocument) :
    PreviewSource by document {
    /**
     * Wraps the copied file as a PDF document rendered through a delegate created for
     * "application/pdf".
     */
    constructor(file: File, app: App) : this(
      print.layout.PrintDocument(app.createRenderDelegate("application/pdf"), file, "pdf", "print_service")
    )

    /**
     * Returns the orientation option, which onPrintJobQueued sets before printing.
     */
    fun getOptionsBuilder(): print.layout.BasePrintDocument.OptionSetting = document.orientationOption
  }

  /**
   * Passes printer progress into the job's status and progress, and resumes the waiting coroutine
   * when a result arrives.
   */
  class PrintRenderCallback(
    private val service: AppPrintService,
    private val job: PrintJob,
    private val cont: kotlin.coroutines.Continuation<PrintResult>
  ) : PrintJobFilter {
    override fun matches(page: Int?, progress: Int?, result: PrintResult?, total: Int?): Boolean {
      // The status and progress updates need API 24, and progress must be non-null whenever page
      // is. Example: page 1, progress 50 and four pages show page 2 with progress (1 + 0.5) / 4 =
      // 0.375.
      if (page != null && Build.VERSION.SDK_INT >= 24) {
        service.scope.launch {
          job.setStatus(
            if (progress!! > 0) service.getString(StringRes.printingPageProgress, page + 1, progress)
            else service.getString(StringRes.printingPage, page + 1)
          )
          job.setProgress((page + progress.toFloat() / 100) / job.document.info.pageCount)
        }
      }
      // A continuation may be resumed only once, so the printer must deliver a non-null result a
      // single time.
      result?.let { cont.resume(it) }
      // Returning true tells the printer that the system cancelled this job.
      return service.cancelledJobs.contains(job)
    }
  }
}
