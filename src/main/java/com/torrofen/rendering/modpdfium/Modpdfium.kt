/*
 * Wraps a native PDF library for the whole process, holding at most one open document at a time.
 * openDocument loads the native libraries once, opens the file read-only and takes the mutex.
 * close releases all open pages, the document and the descriptor, and then the mutex. In between,
 * openPage stores a native page handle by index, and the size, render and closePage calls look
 * that handle up. Calls for a page that was never opened return 0 or do nothing.
 */
package com.torrofen.rendering.modpdfium

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.sync.Mutex
import java.io.File
import java.util.HashMap

object Modpdfium {

    /**
     * Set from the native open result; it stays non-null after a failed open, so getPageCount and
     * openPage still pass it to native code.
     */
    private var documentHandle: Long? = null
    private val pageHandles = HashMap<Int, Long>()
    private var descriptor: ParcelFileDescriptor? = null
    /**
     * Cleared only after all five loads succeed, so a load that throws makes the next call try
     * every library again.
     */
    private var librariesNotLoaded = true

    private val mutex = Mutex()


    /**
     * Releases in dependency order: pages before their document, and the document before the
     * descriptor it reads from.
     */
    fun close() {
        for (pageHandle in pageHandles.values) {
            nativeClosePage(pageHandle)
        }
        pageHandles.clear()

        documentHandle?.let { nativeCloseDocument(it) }
        documentHandle = null

        descriptor?.close()
        descriptor = null

        mutex.unlock()
    }

    fun closePage(pageIndex: Int) {
        pageHandles[pageIndex]?.let {
            nativeClosePage(it)
            pageHandles.remove(pageIndex)
        }
    }

    fun getPageHeight(pageIndex: Int, size: Int): Int {
        // Passes size straight to the native call; an index with no open page gives 0.
        return pageHandles[pageIndex]?.let { nativeGetPageHeightPixel(it, size) } ?: 0
    }

    fun getPageWidth(pageIndex: Int, size: Int): Int {
        return pageHandles[pageIndex]?.let { nativeGetPageWidthPixel(it, size) } ?: 0
    }

    fun getPageCount(): Int {
        return documentHandle?.let { nativeGetPagesCount(it) } ?: 0
    }

    suspend fun openDocument(libDir: File, documentFile: File, password: String?): Long {
        if (librariesNotLoaded) {
            System.load(File(libDir, "libc++_shared.so").absolutePath)
            System.load(File(libDir, "libmodpng.so").absolutePath)
            System.load(File(libDir, "libmodft2.so").absolutePath)
            System.load(File(libDir, "libmodpdfium.so").absolutePath)
            System.load(File(libDir, "libmodpdfiumJNI.so").absolutePath)
            librariesNotLoaded = false
        }

        // A link or open failure above throws before the lock is taken, so it leaves nothing held.
        val opened = ParcelFileDescriptor.open(documentFile, ParcelFileDescriptor.MODE_READ_ONLY)
        // A second openDocument waits here until close or a failed open releases the lock.
        mutex.lock()
        descriptor = opened
        // The descriptor was assigned just above, so its real fd is always passed here.
        documentHandle = nativeOpenDocument(descriptor?.fd ?: 0, password)

        // Native failure handles are mapped to error codes; 0 means the document is open
        val errorCode = when (documentHandle) {
            -1L -> 0x80000000.toInt().toLong()
            -2L -> -1L
            else -> 0L
        }

        // On failure the lock is released here, so the caller must not call close afterwards.
        if (errorCode != 0L) {
            descriptor?.close()
            mutex.unlock()
        }
        return errorCode
    }

    fun openPage(pageIndex: Int) {
        documentHandle?.let {
            // Without an open document, nothing is stored and later page calls find no handle.
            pageHandles[pageIndex] = nativeOpenPage(it, pageIndex)
        }
    }

    fun renderPage(pageIndex: Int, bitmap: Bitmap, offsetX: Int, offsetY: Int, drawWidth: Int, drawHeight: Int) {
        pageHandles[pageIndex]?.let {
            // The offsets are negated, so a positive offset moves the page up and left and the
            // region starting at that point lands at the bitmap's origin.
            nativeRenderPageToBitmap(it, 0, bitmap, -offsetX, -offsetY, drawWidth, drawHeight)
        }

        // With a 500x400 bitmap and a 480x400 draw area, the strip from x=480 to 500 is painted
        // white over the full height, and the bottom rectangle has zero height.
        if ((bitmap.width > drawWidth) || (bitmap.height > drawHeight)) {
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
            paint.color = 0xFFFFFFFF.toInt()
            canvas.drawRect(drawWidth.toFloat(), 0f, bitmap.width.toFloat(), bitmap.height.toFloat(), paint)
            canvas.drawRect(0f, drawHeight.toFloat(), bitmap.width.toFloat(), bitmap.height.toFloat(), paint)
        }
    }

    private external fun nativeOpenDocument(fd: Int, password: String?): Long

    private external fun nativeCloseDocument(handle: Long)

    private external fun nativeGetPagesCount(handle: Long): Int

    private external fun nativeGetPageHeightPixel(handle: Long, size: Int): Int

    private external fun nativeGetPageWidthPixel(handle: Long, size: Int): Int

    private external fun nativeOpenPage(handle: Long, pageIndex: Int): Long

    private external fun nativeClosePage(handle: Long)

    private external fun nativeRenderPageToBitmap(handle: Long, pageIndex: Int, bitmap: Bitmap, offsetX: Int, offsetY: Int, width: Int, height: Int)

}
