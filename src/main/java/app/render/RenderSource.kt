/*
 * Describes one renderable source backed by a PrinterDriver and forwards capability loading and
 * page printing to that driver, passing itself so the driver can read its fields. Printing is a
 * chain of nested callbacks. The driver hands connection data and a job stage to a handler. The
 * job stage is given streams and yields a page stage per page, and each page stage yields a stripe
 * stage that receives ordered bitmaps. render uses the suspending chain, while renderPages mirrors
 * it with the blocking interfaces declared below.
 */
package app.render

import android.content.Context
import android.graphics.Bitmap
import app.printing.ErrorCallback
import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class RenderSource(
    val id: String,
    val name: String,
    val backend: PrinterDriver,
    val isPrintable: Boolean,
    val isCacheable: Boolean,
) {
    suspend fun preprocess(context: Context): Any? {
        return backend.loadCapabilities(context, this)
    }

    /**
     * Blocks the calling thread until preprocess finishes; the unchecked cast means a non-null
     * result that is not a List throws ClassCastException here instead of returning null.
     */
    fun loadPages(context: Context): List<*>? {
        return runBlocking { preprocess(context) } as List<*>?
    }

    // Blocking variant of render: each suspending stage of the backend is exposed
    // to the callback interfaces below and driven with runBlocking.
    @Throws(IOException::class)
    fun renderPages(
        context: Context,
        unsatisfiedLinkErrorHandler: ErrorCallback,
        printingParameters: List<*>,
        mediaWidth: Int,
        mediaHeight: Int,
        resolution: Int,
        isColor: Boolean,
        isDuplex: Boolean,
        isBottomUp: Boolean,
        jobId: Any?,
        consumer: JobHandler
    ) {
        // Each adapter below wraps the suspending stage it receives in its own runBlocking, so a
        // blocking interface call returns only after that stage completes on the caller's thread.
        runBlocking {
            render(context, unsatisfiedLinkErrorHandler, printingParameters, mediaWidth, mediaHeight,
                resolution, isColor, isDuplex, isBottomUp, jobId) { connectionData, jobProcessor ->
                consumer.handle(connectionData, JobProcessor { input, output, processJobConsumer ->
                    runBlocking {
                        // The job stage's page callback becomes a PageProcessor handed to
                        // JobConsumer.newPage, so the consumer decides when, and whether, process
                        // is called.
                        jobProcessor(input, output) { pageProcessor ->
                            processJobConsumer.newPage(PageProcessor { pageIndex, pageFlag, processPageConsumer ->
                                runBlocking {
                                    // Same pattern one level down: each stripe stage becomes a
                                    // StripeConsumer whose accept blocks until the suspending
                                    // stripe call returns.
                                    pageProcessor(pageIndex, pageFlag) { stripeProcessor ->
                                        processPageConsumer.newPage(StripeConsumer { order, stripeBitmap ->
                                            runBlocking { stripeProcessor(order, stripeBitmap) }
                                        })
                                    }
                                }
                            })
                        }
                    }
                })
            }
        }
    }

    suspend fun render(
        context: Context,
        errorCallback: ErrorCallback,
        printingParameters: List<*>,
        mediaWidth: Int,
        mediaHeight: Int,
        resolution: Int,
        isColor: Boolean,
        isDuplex: Boolean,
        isBottomUp: Boolean,
        jobId: Any?,
        jobHandler: suspend (
            ConnectionData,
            suspend (
                InputStream?,
                OutputStream,
                suspend (suspend (Int, Boolean, suspend (suspend (Int, Bitmap) -> Unit) -> Unit) -> Unit) -> Unit
            ) -> Unit
        ) -> Unit
    ) {
        // Whether and how often jobHandler runs is decided by printPage, not by this method.
        backend.printPage(context, errorCallback, this, printingParameters, mediaWidth, mediaHeight,
            resolution, isColor, isDuplex, isBottomUp, jobId, jobHandler)
    }

    /**
     * Innermost stage: receives one rendered bitmap stripe together with its order value.
     */
    fun interface StripeConsumer {
        @Throws(IOException::class)
        fun accept(order: Int, bitmap: Bitmap)
    }

    fun interface PageConsumer {
        @Throws(IOException::class)
        fun newPage(stripeConsumer: StripeConsumer)
    }

    fun interface PageProcessor {
        @Throws(IOException::class)
        fun process(pageIndex: Int, pageFlag: Boolean, pageConsumer: PageConsumer)
    }

    fun interface JobConsumer {
        @Throws(IOException::class)
        fun newPage(pageProcessor: PageProcessor)
    }

    fun interface JobProcessor {
        @Throws(IOException::class)
        fun process(inputStream: InputStream?, outputStream: OutputStream,
                   jobConsumer: JobConsumer)
    }

    /**
     * Entry point of the blocking chain: receives the connection details and the job stage, which
     * it calls with the streams to start the job.
     */
    fun interface JobHandler {
        @Throws(IOException::class)
        fun handle(connectionData: ConnectionData, jobProcessor: JobProcessor)
    }
}
