/*
 * Defines the contract each driver back-end meets for DriverRegistry. getDriverId is the prefix
 * that saved ids are matched against, probePrinters ranks the drivers that fit a discovered
 * printer, and createPrinter rebuilds a handle from a saved id and name. printPage streams a job
 * through the connection work that runJob supplies.
 */
package app.render

import android.content.Context
import android.graphics.Bitmap
import app.printing.ErrorCallback
import render.DriverType
import java.io.InputStream
import java.io.OutputStream

/**
 * A family of drivers: it finds the drivers that fit a printer, lists them, loads a driver's
 * options and renders a job in the driver's printer language.
 */
interface PrinterDriver {
    fun getDriverId(): String

    suspend fun probePrinters(context: Context, config: PrintConfig): List<Pair<RenderSource, DriverType>>

    suspend fun listPrinters(context: Context): List<RenderSource>

    fun createPrinter(id: String, name: String): RenderSource

    /** Each pair holds the values of one option and the driver's default value. */
    suspend fun loadCapabilities(context: Context, source: RenderSource): List<Pair<List<Any>, Any>>

    /**
     * runJob receives connection data and a function that takes the input and output streams and a
     * page source; DriverPack calls it once per writer.
     */
    suspend fun printPage(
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
    )
}
