/*
 * Acts as a raster printer driver that offers a few named models plus a generic AirPrint entry,
 * reports paper, resolution, color and duplex choices for a chosen source, and streams each
 * rendered page as run-length encoded rows. probePrinters and listPrinters build RenderSource
 * entries through createPrinter, whose ids carry this driver's id and, when probed, the printer's
 * URF string. loadCapabilities parses the id to decide which options exist. printPage then reads
 * the user's selections, builds the IPP job description and, inside the runJob callbacks, writes a
 * job header, a prefix per page and the encodeRaster output for each page bitmap.
 */
package printer.raster

import android.content.Context
import android.graphics.Bitmap
import app.printing.ErrorCallback
import app.printing.UnitConverter.pointsToPixels
import options.AttributeSet2.Attribute
import options.ColorModeList.ColorMode
import options.DuplexCapabilities.DuplexOption
import options.MediaCapabilities.PaperSize
import options.ResolutionOption.Resolution
import app.render.ConnectionData
import app.render.DriverRegistry
import app.render.IppData
import app.render.PrintConfig
import app.render.PrinterDriver
import app.render.RenderSource
import L1.ListUtils
import printing.ipp.PrinterProtocol
import render.DriverType
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

object GenericPrinterDriver : PrinterDriver {
    /**
     * Ids of probed sources are this value, then "|||" and the URF string; loadCapabilities later
     * parses only the part before the first '|'.
     */
    private val driverId = "internal|||generic_urf"

    override fun getDriverId() = driverId

    override suspend fun probePrinters(context: Context, config: PrintConfig
    ): List<Pair<RenderSource, DriverType>> {
        val results = mutableListOf<Pair<RenderSource, DriverType>>()
        val query = DriverRegistry.toQuery(config)
        // The URF raster formats the printer lists (e.g. "W8,SRGB24,RS300-600,DM1") end the driver id.
        val urf = config.urf.orEmpty()

        // Each model name that matches adds its own entry, so one config can match several names
        // and yield several entries that share the same id.
        if (query.containsName("workcentre 3025")) {
            results.add(createPrinter(
                "${getDriverId()}|||${urf.ifBlank { "" }}",
                "Generic Xerox WorkCentre 3025") to DriverType.LINKED)
        }
        if (query.containsName( "phaser 3020")) {
            results.add(createPrinter(
                "${getDriverId()}|||${urf.ifBlank { "" }}",
                "Xerox Phaser 3020") to DriverType.NORMAL)
        }
        if (query.containsName(   "canon tr7500")) {
            results.add(createPrinter(
                "${getDriverId()}|||${urf.ifBlank { "" }}",
                "Generic Canon TR7500") to DriverType.LINKED)
        }

        // This entry is added only when the printer reported URF formats, so its id always ends
        // with a non-empty URF string.
        if (urf.isNotEmpty()) {
            // Generic AirPrint (UNIRAST) is LINKED when the printer is known to be AirPrint, otherwise GENERIC.
            val rank = if (config.ipp)
                DriverType.LINKED
            else
                DriverType.GENERIC
            results.add(createPrinter("${getDriverId()}|||${urf}", "Generic AirPrint (UNIRAST)") to rank)
        }
        // Results keep the order of the checks above, with named models first and generic AirPrint
        // last.
        return results
    }

    override suspend fun listPrinters(context: Context): List<RenderSource> {
        // Unlike probing, this fixed catalogue carries no URF string, and only the AirPrint entry
        // gets the "|||" separator.
        return listOf(
            createPrinter("${getDriverId()}|||", "Generic AirPrint (UNIRAST)"),
            createPrinter(getDriverId(), "Xerox Phaser 3020"),
            createPrinter(getDriverId(), "Generic Canon TR7500"),
            createPrinter(getDriverId(), "Generic Xerox WorkCentre 3025")
        )
    }

    override fun createPrinter(id: String, name: String): RenderSource {
        // Every source made here is marked printable and cacheable, with this object as its
        // driver.
        return RenderSource(id, name, this, isPrintable = true, isCacheable = true)
    }

    override suspend fun loadCapabilities(
        context: Context,
        source: RenderSource
    ): List<Pair<List<Any>, Any>> {
        // Only the text before the first '|' is parsed, so the URF part of the id does not change
        // the options offered.
        val flags = source.id.substringBefore('|')
        // substringAfter returns the whole string when there is no comma, so a prefix without a
        // comma is tested as a whole by the checks below.
        val modelNum = flags.replace("", "").substringAfter(',')
        val isPhaser = modelNum.contains('3')
        val hasHighQuality = modelNum.contains('5')
        val isCanon = flags.contains("")
        val isXerox = flags.contains("")
        // Duplex is enabled only for an exact model string "3"; "13" turns on draft resolution but
        // leaves the duplex entries disabled.
        val hasDuplex = modelNum == "3"
        val outList = mutableListOf<Pair<List<Any>, Any>>()

        val sizes = listOf(
            PaperSize("letter", 612, 792, 0, 0, 0, 0, ""),
            PaperSize("", 595, 842, 0, 0, 0, 0, ""),
            PaperSize("", 252, 360, 0, 0, 0, 0, ""),
            PaperSize("", 288, 432, 0, 0, 0, 0, "")
        )
        // Each entry of outList pairs a full option list with its default choice; the !! throws if
        // no option has the looked-up name.
        outList.add(sizes to sizes.firstOrNull { it.name == "" }!!)

        // For example, a model string "35" offers draft, normal and high; "5" offers normal and
        // high; one with neither digit offers only 300 dpi normal, which is the default in every
        // case.
        val resolutions = mutableListOf<Resolution>()
        if (isPhaser)
            resolutions.add(Resolution("draft", 150, 150, 3))
        resolutions.add(Resolution("normal", 300, 300, 4))
        if (hasHighQuality)
            resolutions.add(Resolution("high", 600, 600, 5))
        outList.add(resolutions to resolutions.firstOrNull { it.name == "normal" }!!)

        val colorModes = if (isXerox && isCanon) { listOf(ColorMode("gray"), ColorMode("color")) } else { null }
        // Color choices are offered only when both flags hold, defaulting to color; otherwise
        // printPage falls back to an Extra from the selections.
        if (colorModes != null) outList.add(colorModes to colorModes.firstOrNull { it.name == "color"}!!)

        // Duplex options appear only when a model string was parsed; all three share hasDuplex as
        // their availability flag, default to None, and printPage sends the chosen option's value
        // as sides.
        if (modelNum.isNotEmpty()) {
            val duplex = listOf(
                DuplexOption("None", hasDuplex),
                DuplexOption("DuplexNoTumble", hasDuplex, "two-sided-long-edge"),     // long edge
                DuplexOption("DuplexTumble", hasDuplex, "two-sided-short-edge")      // short edge
            )
            outList.add(duplex to duplex.firstOrNull { it.name == "None" }!!)
        }

        // Default color mode of the capability list
        ListUtils.applyGroup(outList, ListUtils.Extra("color_mode", if (!isCanon) "color" else "gray" ))

        return outList
    }

    fun toLuma(r: Byte, g: Byte, b: Byte) = computeLuma(r,g,b)

    /**
     * Weights 306, 601 and 117 sum to 1024, so after the shift white (255, 255, 255) stays 255 and
     * black stays 0; pure red gives 255 * 306 = 78030, shifted to 76. Masking with 0xFF reads each
     * signed byte as 0..255.
     */
    private fun computeLuma(r: Byte, g: Byte, b: Byte): Byte {
        // Weighted sum using integer arithmetic
        val lu = ((r.toInt() and 0xFF) * 306) + ((g.toInt() and 0xFF) * 601) + ((b.toInt() and 0xFF) * 117)
        // Shift right by 10 (equivalent to dividing by 1024)
        return (lu shr 10).toByte()
    }

    override suspend fun printPage(
        context: Context,
        errorCallback: ErrorCallback,
        source: RenderSource,
        selections: List<*>,
        devicePageNo: Int,
        srcWidth: Int,
        srcHeight: Int,
        interpolation: Boolean,
        rotate: Boolean,
        startDocument: Boolean,
        jobUser: Any?,
        runJob: suspend (
            ConnectionData,
            suspend (InputStream?, OutputStream, suspend (suspend (Int, Boolean, suspend (suspend (Int, Bitmap) -> Unit) -> Unit) -> Unit) -> Unit) -> Unit
        ) -> Unit
    ) {
        // PaperSize and Resolution must be in selections, since a hard cast of a missing one
        // throws; duplex and color mode are optional.
        val paper = selections.firstOrNull { it is PaperSize} as PaperSize
        val printSettings = selections.firstOrNull { it is Resolution} as Resolution
        val duplex = selections.firstOrNull { it is DuplexOption } as? DuplexOption
        val colorMode = selections.firstOrNull { it is ColorMode } as? ColorMode

        val labelWidth =
            pointsToPixels(paper.width - paper.marginRight, printSettings.horizontalDpi) -
                    pointsToPixels(paper.marginLeft, printSettings.horizontalDpi)
        val labelHeight =
            pointsToPixels(paper.height - paper.marginBottom, printSettings.verticalDpi) -
                    pointsToPixels(paper.marginTop, printSettings.verticalDpi)
        // Without a ColorMode selection, the value of the Extra found by ListUtils.extractExtra
        // decides, and that Extra must then be present or the cast throws.
        val isGrey = (colorMode?.name ?: (ListUtils.extractExtra(selections) as ListUtils.Extra).value as String) == "gray"

        // Paper size goes from points to hundredths of a millimetre with truncating integer
        // division: letter width 612 * 2540 / 72 = 21590, i.e. 215.9 mm.
        val btData = IppData(PrinterProtocol.DeviceDescriptor(
            media = paper.extra as String,
            width = paper.width * 2540 / 72,
            height = paper.height * 2540 / 72,
            sides = duplex?.value as String?,
            quality = printSettings.extra as Int,
            monochrome = isGrey
        ))

        // size of each output pixel expressed in bytes
        val pixelToByte = if (isGrey) 1 else 3

        // The job header is written and flushed before jobEnd starts, each page prefix is flushed
        // before its bitmap is encoded, and the trailer follows only after jobEnd returns and only
        // when startDocument is set.
        runJob(btData) { inStream, outStream, jobEnd ->
            outStream.write("".toByteArray())
            outStream.flush()

            jobEnd { _, _, renderPage ->
                outStream.write(byteArrayOf())
                outStream.flush()

                // Each bitmap handed back for a page goes straight to encodeRaster, with the
                // grayscale choice and bytes per pixel fixed above.
                renderPage { _, pixels ->
                    encodeRaster(outStream, isGrey, pixelToByte, pixels)
                }
            }

            if (startDocument) {
                outStream.write(27)
                outStream.write("".toByteArray())
            }
        }
    }

    /**
     * Encodes a Bitmap (4 bytes per pixel) into run-length encoded raster lines and writes them to an OutputStream.
     *
     * @param out Stream to write the raster data to.
     * @param forceGrayscale Whether to encode the output in 1-byte grayscale instead of 3-byte color.
     * @param bytesPerPixel How many bytes are written per pixel (3 for RGB, or 1 if grayscale).
     * @param bitmap The source Bitmap to encode.
     */
    private fun encodeRaster(
        out: OutputStream,
        forceGrayscale: Boolean,
        bytesPerPixel: Int,
        bitmap: Bitmap
    ) {
        // Rows are addressed by rowBytes rather than width * 4, so any row padding is part of the
        // whole-row comparison below and is skipped when stepping between rows.
        val width = bitmap.width
        val height = bitmap.height
        val pad = bitmap.rowBytes
        val arr = ByteArray(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(ByteBuffer.wrap(arr))

        // identical counts the extra copies of the current row and is written as the record's
        // leading byte: if rows 0 to 2 are equal and row 3 differs, y moves on to row 2 with
        // identical at 2, and then 2 and row 2's pixels are written.
        var y = 0
        var identical = 0
        while (y < height) {
            // if next row is identical and run isn't full (127), count it and move on
            val yOffset = y + 1
            // Capping at 127 limits one record to 128 rows; at the cap, or on the last row, the
            // current row is written without comparing.
            if (yOffset < height && identical < 127) {
                var b1 = pad * y
                val b3 = b1 + pad
                var lineIsIdentical = true
                while (b1 < b3) {
                    if (arr[b1] != arr[b1 + pad]) {
                        lineIsIdentical = false
                        break
                    }
                    b1++
                }

                if (lineIsIdentical) {
                    identical++
                    y = yOffset
                    continue
                }
            }

            // non-identical line, ok to write record...
            out.write(identical)

            // Each pass of this loop emits one packet that starts at posPad, the byte offset of
            // pixel x, and leaves posPad at end, where the next packet starts.
            var posPad = y * pad
            var x = 0
            while (x < width) {
                // run of equal pixels
                var read = posPad
                var run = 0
                var next: Int
                // Counts pixels equal to the one before in all four bytes; x < width is tested
                // first so the lookahead never reads past the row, and afterwards next points just
                // past the last equal pixel.
                do {
                    run++
                    x++
                    next = read + 4
                    val same = x < width && arr[next] == arr[read] &&
                            arr[read + 5] == arr[read + 1] &&
                            arr[read + 6] == arr[read + 2] &&
                            arr[read + 7] == arr[read + 3]
                    if (same) read = next
                } while (same)

                var end = next
                var isFill = true
                // A lone pixel starts a literal run instead, which always holds at least two
                // pixels and grows while each next pixel differs from the one before in all four
                // bytes; a pixel sharing any byte with it ends the run.
                if (run == 1 && x < width) {
                    // literal run: goes on while the next pixel differs from the previous one in every byte
                    isFill = false
                    do {
                        run++
                        x++
                        end = next + 4
                        val differs = x < width && arr[end] != arr[next] &&
                                arr[next + 5] != arr[next + 1] &&
                                arr[next + 6] != arr[next + 2] &&
                                arr[next + 7] != arr[next + 3]
                        if (differs) next = end
                    } while (differs)
                }

                if (isFill) {
                    // The white shortcut fires only when the fill reaches the row end, and it
                    // tests only the first three bytes of the pixel.
                    if (x == width && (arr[posPad].toInt() and 0xFF == 0xFF) && (arr[posPad + 1].toInt() and 0xFF == 0xFF) && (arr[posPad + 2].toInt() and 0xFF == 0xFF)) {
                        // rest of the line is white
                        out.write(0x80)
                        break
                    }
                    // convert the pixel to gray in place
                    if (forceGrayscale) {
                        // The luma overwrites the first byte, so the single byte written below is
                        // the gray value; the row is not compared again once y moves on.
                        arr[posPad] = computeLuma(arr[posPad], arr[posPad + 1], arr[posPad + 2])
                    }

                    // break repeated runs into packets of 128
                    val div = run / 128
                    for (i in 0 until  div) {
                        out.write(127)
                        out.write(arr, posPad, bytesPerPixel)
                    }
                    val mod = run % 128
                    if (mod > 0) {
                        out.write(mod - 1)
                        out.write(arr, posPad, bytesPerPixel)
                    }
                } else {
                    // pack the literal pixels in place to bytesPerPixel each
                    var read2 = posPad
                    var write = posPad
                    while (read2 < end) {
                        if (forceGrayscale) {
                            arr[write] = computeLuma(arr[read2], arr[read2 + 1], arr[read2 + 2])
                            read2 += 4
                            write++
                            continue
                        }
                        arr[write] = arr[read2]
                        arr[write + 1] = arr[read2 + 1]
                        arr[write + 2] = arr[read2 + 2]
                        write += 3
                        read2 += 4
                    }
                    // break long runs into packets of 128
                    val div = run / 128
                    for (i in 0 until  div) {
                        out.write(-127)
                        out.write(arr, posPad + (i * 128 * bytesPerPixel), 128 * bytesPerPixel)
                    }
                    // and either write a short run
                    val mod = run % 128
                    if (mod > 0) {
                        // write 0x00 for a package length of one
                        out.write(if (mod == 1)  0x00  else -(mod - 1))
                        // The remaining pixels are the last mod packed pixels, counted back from
                        // write; for a run of 130 that means one full packet of 128, then -1
                        // (0xFF) and 2 pixels.
                        out.write(arr, write - (mod * bytesPerPixel), mod * bytesPerPixel)
                    }
                }
                posPad = end
            }
            // After a record the repeat count restarts and the scan resumes at the row after the
            // one just written.
            identical = 0
            y = yOffset
        }
    }
}
