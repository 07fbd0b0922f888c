/*
 * Gathers every driver family into one PrinterDriver list and answers the app's driver questions
 * from it: which drivers fit a discovered printer, the full catalogue for a picker, and how to
 * rebuild a saved driver. Each DriverHost is wrapped in a DriverPack. The pack turns the host's
 * entries into RenderSource handles that point back at the pack, so later option and print calls
 * reach the same host. The list is built once, on first use. Its order matters, because it breaks
 * ties between equal ranks and sets the order of the catalogue's groups.
 */
package app.render

import android.content.Context
import android.graphics.Bitmap
import app.drivers.AbleSystemsSource
import app.drivers.BrotherInkjetSource
import app.drivers.BrotherLaserSource
import app.drivers.BrotherPjMwSource
import app.drivers.CanonBjnpRasterDrivers
import app.drivers.CanonBjnpUfrDrivers
import app.drivers.CanonCaptLaserDrivers
import app.drivers.CanonPixmaSource
import app.drivers.DatamaxDrivers
import app.drivers.DriverHost
import app.drivers.EltronEplDrivers
import app.drivers.EpsonEscposDrivers
import app.drivers.EpsonEscprDrivers
import app.drivers.EscposDrivers
import app.drivers.FujitsuDrivers
import app.drivers.GutenprintDrivers
import app.drivers.HplipDrivers
import app.drivers.KodakPrinterDriver
import app.drivers.MptPrinterDriver
import app.drivers.OkiPrinterDriver
import app.drivers.PanasonicPrinterDriver
import app.drivers.PlanOnPrinterDriver
import app.drivers.RegoPrinterDriver
import app.drivers.RicohPrinterDriver
import app.drivers.RongtaDrivers
import app.drivers.SplixDrivers
import app.drivers.SprocketProvider
import app.drivers.SprtDrivers
import app.drivers.StarMicronicsDrivers
import app.drivers.ToshibaHspDrivers
import app.drivers.ToshibaTpclDrivers
import app.drivers.TscAlphaDrivers
import app.drivers.WoosimDrivers
import app.drivers.ZebraDrivers
import app.printing.ErrorCallback
import kotlinx.coroutines.runBlocking
import options.AttributeSet2
import print.session.DriverEntry
import print.session.PrinterQuery
import printer.raster.GenericPrinterDriver
import printer.raster2.PrinterDriver.PrintRequest
import render.DriverType
import java.io.InputStream
import java.io.OutputStream

/**
 * The driver families the app knows, and the search that picks the drivers for a printer model.
 */
object DriverRegistry {
    /** The families, as PrinterDriver back-ends; the DriverHost families are wrapped. */
    private val drivers: List<PrinterDriver> by lazy {
        // This order is the tie-break order of findDriverHandles and the group order of
        // loadDriverHandles. GenericPrinterDriver is added after the wrapped families, so among
        // equal ranks its drivers come last.
        listOf<DriverHost>(
            AbleSystemsSource(),
            BrotherInkjetSource(),
            BrotherLaserSource(),
            BrotherPjMwSource(),
            CanonBjnpRasterDrivers(),
            CanonBjnpUfrDrivers(),
            CanonCaptLaserDrivers(),
            CanonPixmaSource(),
            DatamaxDrivers(),
            EltronEplDrivers(),
            EpsonEscposDrivers(),
            EpsonEscprDrivers(),
            EscposDrivers(),
            FujitsuDrivers(),
            GutenprintDrivers(),
            HplipDrivers(),
            KodakPrinterDriver(),
            MptPrinterDriver(),
            OkiPrinterDriver(),
            PanasonicPrinterDriver(),
            PlanOnPrinterDriver(),
            RegoPrinterDriver(),
            RicohPrinterDriver(),
            RongtaDrivers(),
            SplixDrivers(),
            SprocketProvider(),
            SprtDrivers(),
            StarMicronicsDrivers(),
            ToshibaHspDrivers(),
            ToshibaTpclDrivers(),
            TscAlphaDrivers(),
            WoosimDrivers(),
            ZebraDrivers(),
        ).map { wrapDriverPack(it) } + GenericPrinterDriver
    }

    /** A group of drivers for the driver list: sub-groups and drivers. */
    class DriverGroup(val name: String, val branches: List<DriverGroup>, val leaves: List<RenderSource>)

    /**
     * Only builds the pack; the host is not asked anything until one of the pack's methods runs.
     */
    @JvmStatic
    fun wrapDriverPack(host: DriverHost): DriverPack = DriverPack(host)

    /**
     * The drivers of every family that fit the printer, best rank first (a stable sort, so the
     * families' own order decides between equal ranks).
     */
    @JvmStatic
    fun findDriverHandles(context: Context, addresses: Array<String>?, name: String?, config: PrintConfig): List<Pair<RenderSource, DriverType>> {
        /**
         * Every family is asked in list order and all of their matches are kept; nothing here
         * removes a printer that two families both return.
         */
        val found = ArrayList<Pair<RenderSource, DriverType>>()
        /**
         * runBlocking holds the calling thread until every family's probe has returned.
         */
        runBlocking {
            for (driver in drivers) {
                found.addAll(driver.probePrinters(context, config))
            }
        }
        /**
         * A lower DriverType ordinal sorts first. Example: family A returns a1 with ordinal 2,
         * then family B returns b1 with ordinal 0 and b2 with ordinal 2. The result is b1, a1, b2,
         * because a1 was found before b2 and the sort keeps that order.
         */
        return found.sortedBy { it.second.ordinal }
    }

    /** Every driver, one group per family, plus the drivers that fit the printer when one is given. */
    @JvmStatic
    suspend fun loadDriverHandles(context: Context, addresses: Array<String>?, name: String?, config: PrintConfig?): DriverGroup {
        // One group per family, named by the family's id, with its full list as leaves and no
        // sub-groups.
        val groups = drivers.map { DriverGroup(it.getDriverId(), emptyList(), it.listPrinters(context)) }
        // With no config there is nothing to match, so the root gets no leaves.
        val matched = if (config != null) findDriverHandles(context, addresses, name, config).map { it.first } else emptyList()
        // The root has an empty name; its branches are the families and its leaves are the matched
        // drivers, best first.
        return DriverGroup("", groups, matched)
    }

    /** Re-creates a driver from its saved id and name, or null when no family has that id. */
    @JvmStatic
    fun selectDriver(id: String, name: String): RenderSource? {
        // A family is chosen when the saved id starts with that family's id, and the longest such
        // id wins. Example: families "label" and "label2" both prefix the saved id "label2/m1";
        // "label2" is longer, so that family rebuilds it. When no family matches, the result is
        // null.
        val driver = drivers.filter { id.startsWith(it.getDriverId()) }.maxByOrNull { it.getDriverId().length }
        return driver?.createPrinter(id, name)
    }

    /**
     * A null id or name gives null without searching the families.
     */
    @JvmStatic
    fun findDriver(id: String?, name: String?): RenderSource? =
        if (id == null || name == null) null else selectDriver(id, name)

    /** The query a DriverHost matches its models against. */
    internal fun toQuery(config: PrintConfig): PrinterQuery =
        object : PrinterQuery(config.model, config.title, config.language, config.command, config.color,
            false, null, null, null, config.starPort, config.starPortSettings) {}

    /** Runs the drivers of one DriverHost as a PrinterDriver back-end. */
    class DriverPack(val host: DriverHost) : PrinterDriver {
        /**
         * selectDriver matches saved ids against this id, by prefix.
         */
        override fun getDriverId(): String = host.sourceId

        /** A single driver of this family with the given id and name. */
        fun createDriverGroup(id: String, name: String): RenderSource = createPrinter(id, name)

        /**
         * Each match becomes a handle through createPrinter, so one host driver is built per
         * entry. The entry's score becomes its DriverType rank.
         */
        override suspend fun probePrinters(context: Context, config: PrintConfig): List<Pair<RenderSource, DriverType>> =
            (host.matchDevices(context, toQuery(config)) as List<DriverEntry>)
                .map { createPrinter(it.id, it.name) to DriverType.fromScore(it.score) }

        override suspend fun listPrinters(context: Context): List<RenderSource> =
            (host.listDevices(context) as List<DriverEntry>).map { createPrinter(it.id, it.name) }

        /**
         * A driver is built here only to read its raster and preview flags. The handle keeps this
         * pack, so loadCapabilities and printPage come back to the same host.
         */
        override fun createPrinter(id: String, name: String): RenderSource {
            val driver = host.createDriver(id, name)
            return RenderSource(id, name, this, driver.supportsRaster, driver.supportsPreview)
        }

        /**
         * Each call builds a fresh driver and reads each option's values and its selected value.
         */
        override suspend fun loadCapabilities(context: Context, source: RenderSource): List<Pair<List<Any>, Any>> =
            host.createDriver(source.id, source.name).createOptions(context).options
                .map { it.values.toList<Any>() to it.selected as Any }

        override suspend fun printPage(
            context: Context,
            errorCallback: ErrorCallback,
            source: RenderSource,
            selections: List<*>,
            paperHeight: Int,
            pageCount: Int,
            copies: Int,
            collate: Boolean,
            reusableConnection: Boolean,
            directConnection: Boolean,
            jobUser: Any?,
            runJob: suspend (
                ConnectionData,
                suspend (InputStream?, OutputStream, suspend (suspend (Int, Boolean, suspend (suspend (Int, Bitmap) -> Unit) -> Unit) -> Unit) -> Unit) -> Unit
            ) -> Unit
        ) {
            // The job runs in four steps: build a fresh driver and its options, apply the chosen
            // values, let the driver set up the job, then run each writer it produced through its
            // own runJob call.
            val driver = host.createDriver(source.id, source.name)
            val settings = driver.createOptions(context)
            // Each chosen value replaces the default of the option that offers a value of its name
            // and class.
            for (option in settings.options) {
                val set = option as AttributeSet2<AttributeSet2.Attribute>
                // For the same option, later selections win over earlier ones. A selection that
                // matches no value leaves the default in place. A null selection never matches,
                // since its class is null.
                for (chosen in selections) {
                    // A match needs both the same class and the same name. Example: with values
                    // A("draft") and A("high"), a chosen A("high") selects the second value; a
                    // chosen B("high") of another class selects nothing.
                    val value = set.values.firstOrNull { it.javaClass == chosen?.javaClass && it.name == (chosen as AttributeSet2.Attribute).name }
                    if (value != null) set.selected = value
                }
            }
            val request = PrintRequest()
            request.settings = settings
            request.pageHeight = paperHeight
            request.extra = jobUser
            request.pageWidth = copies
            request.offset = pageCount
            request.reverse = collate
            // executeJob only hands the writers over; they are collected here and run after it
            // returns, in the order it gave them.
            val writers = ArrayList<printer.raster2.PrinterDriver.StreamWriter>()
            driver.executeJob(context, errorCallback, request) { _, writer -> writers.add(writer) }
            for (writer in writers) {
                // Each writer gets its own runJob call with a fresh ConnectionData, so a job with
                // two writers makes two runJob calls, one after the other.
                runJob(ConnectionData()) { input, output, pages ->
                    writer.write(input, output) { pageSource ->
                        runBlocking {
                            // The pages function that runJob supplies calls this handler once per
                            // page, with an index, a flag and a stripe source. The page is emitted
                            // to the driver, and the driver's callback receives every (y, bitmap)
                            // stripe the source produces as onBitmap(y, bitmap).
                            pages { pageIndex, pageFlag, stripes ->
                                pageSource.emit(pageIndex, pageFlag) { callback ->
                                    runBlocking { stripes { y, bitmap -> callback.onBitmap(y, bitmap) } }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
