package com.torrofen.scanning.sane

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object Sane {
    private val sessionLock = Mutex()
    private val deviceListLock = Mutex()
    private val initLock = Mutex()
    private val openLock = Mutex()
    private var libraryUnloaded = true

    /**
     * 16.16 fixed point. For example, 1.5 becomes 98304; the fraction is truncated toward zero.
     */
    private fun Double.toFixed(): Int = (this * (1 shl 16)).toInt()

    private fun Int.fromFixed(): Double = this.toDouble() / (1 shl 16)

    /**
     * Close an opened device.
     */
    suspend fun close() = withContext(Dispatchers.IO) {
        // Taking openLock waits for any getOptions or scan still in progress before the native
        // close. initLock is released only when it is held, so calling close twice does not throw.
        openLock.lock()
        nativeClose()
        openLock.unlock()
        if (initLock.isLocked) initLock.unlock()
    }

    /**
     * Close the scanning session.
     */
    suspend fun exit() = withContext(Dispatchers.IO) {
        // deviceListLock waits for a running getDevices or init before exit. After that,
        // sessionLock is freed so a new init can proceed.
        deviceListLock.lock()
        nativeExit()
        deviceListLock.unlock()
        if (sessionLock.isLocked) sessionLock.unlock()
    }

    class DeviceInfo(val name: String, val vendor: String, val model: String, val type: String)

    /**
     * Get list of devices available for the further opennig.
     * @return Pair of status code and list of [DeviceInfo] retrieved from Sane
     */
    suspend fun getDevices(): Pair<Int, List<DeviceInfo>> = withContext(Dispatchers.IO) {
        deviceListLock.withLock {
            val devices = arrayOfNulls<Array<Array<String>>>(1)
            val status = nativeGetDevices(devices)
            val deviceList = devices[0]?.map {
                 DeviceInfo(it[0], it[1], it[2], it[3])
            } ?: emptyList()
            Pair(status, deviceList)
        }
    }

    class ValueRange<T : Any>(val min: T, val max: T, val quant: T)
    class OptionDescriptor(
        val index: Int,
        val name: String?,
        val title: String?,
        val description: String?,
        val type: Int,
        val unit: Int,
        val size: Int,
        val settable: Boolean,
        val constraintType: Int,
        val range: ValueRange<*>?,
        val possibleValues: List<*>?,
        val value: Any?
    )

    /**
     * Retrieves options for the device in detail from SANE.
     * @return Pair of status of operation and the list of options
     */
    suspend fun getOptions(): Pair<Int, List<OptionDescriptor>>
    = withContext(Dispatchers.IO) {
        openLock.withLock {
            var status: Int
            val optionDescriptors: MutableList<OptionDescriptor> = mutableListOf()
            var buf = IntArray(1)
            status = nativeGetOptionValueInt(0, buf)
            if (status != 0) return@withContext Pair(status, emptyList())
            val optionCount = buf[0]
            // option #0 is a number of all options
            for (i in 1 until optionCount) {
                // The native call fills nine slots in order: name, title, description, type, unit,
                // size, capabilities, constraint type and constraint data.
                val values = arrayOfNulls<Any>(9)
                status = nativeGetOptionDescriptor(i, values)
                if (status != 0) return@withContext Pair(status, emptyList())
                val name = values[0] as String?
                val title = values[1] as String?
                val description = values[2] as String?
                val type = values[3] as Int
                val unit = values[4] as Int
                val size = values[5] as Int
                val capabilities = values[6] as Int
                val constraintType = values[7] as Int
                val constraints = values[8]
                val possibleValues = when {
                    // values list
                    type == 3 && constraintType == 3 -> (constraints as Array<*>?)?.map { it as String }
                    // values list
                    type == 1 && constraintType == 2 -> (constraints as IntArray?)?.map { it }
                    // values list
                    type == 2 && constraintType == 2 -> (constraints as IntArray?)?.map { it.fromFixed() }
                    else -> null
                }
                val range = when {
                    // range of integers
                    type == 1 && constraintType == 1 ->
                        (constraints as IntArray?)?.let { ValueRange(it[0], it[1], it[2]) }
                    // range of fixed point values
                    type == 2 && constraintType == 1 ->
                        (constraints as IntArray?)?.let {
                            ValueRange(it[0].fromFixed(), it[1].fromFixed(), it[2].fromFixed())
                        }
                    else -> null
                }
                // A set bit 32 in the capabilities marks the option as not settable from software.
                // Bit 1, tested below, marks it active.
                val settable = capabilities and 32 == 0
                if (type == 1 || type == 2) { // integer or fixed point value
                    // Integer and fixed-point options holding more than one 4-byte value are
                    // skipped entirely.
                    if (size != 4) { // not a single 32-bit value
                        // consider size > 4 as an array
                        continue
                    }
                }
                if (type == 5) { // group option
                    // Two group options in a row mean the earlier group has no options in it. The
                    // same check after the loop drops a trailing empty group.
                    if (optionDescriptors.size > 0 &&
                        optionDescriptors[optionDescriptors.size - 1].type == 5) {
                        // strip last group option since it's empty, there is no options between it
                        // and the current one
                        optionDescriptors.removeAt(optionDescriptors.size - 1)
                    }
                    optionDescriptors.add(OptionDescriptor(i, name, title, description, type, unit,
                            size, settable, constraintType, null, null, null))
                } else if (capabilities and 1 != 0) { // option active
                    // A value is read only for settable options. Read-only or other types keep a
                    // null value.
                    var currentValue: Any? = null
                    if (settable) { // option settable
                        if (type == 0) { // boolean
                            buf = IntArray(1)
                            status = nativeGetOptionValueInt(i, buf)
                            if (status != 0) return@withContext Pair(status, emptyList())
                            currentValue = buf[0] == 1
                        }
                        if (type == 1) { // integer
                            buf = IntArray(1)
                            status = nativeGetOptionValueInt(i, buf)
                            if (status != 0) return@withContext Pair(status, emptyList())
                            currentValue = buf[0]
                        }
                        if (type == 2) { // fixed-point number
                            buf = IntArray(1)
                            status = nativeGetOptionValueInt(i, buf)
                            if (status != 0) return@withContext Pair(status, emptyList())
                            currentValue = buf[0].fromFixed()
                        }
                        if (type == 3) { // string
                            val buf2 = arrayOfNulls<String>(1)
                            status = nativeGetOptionValueString(i, buf2)
                            if (status != 0) return@withContext Pair(status, emptyList())
                            currentValue = buf2[0]
                        }
                    }
                    optionDescriptors.add(OptionDescriptor(i, name, title, description, type, unit,
                        size, settable, constraintType, range, possibleValues, currentValue))
                }
            }
            if (optionDescriptors.size > 0 &&
                optionDescriptors[optionDescriptors.size - 1].type == 5) {
                optionDescriptors.removeAt(optionDescriptors.size - 1)
            }
            Pair(0, optionDescriptors)
        }
    }

    /**
     * Initiate a scanning session in SANE.
     * @param version path of the directory holding the native library, also passed to the native init
     * @param machine string passed to the native init
     * @param debug option enabling a debugging logs in SANE native library
     * @return a status of operation, 0 is the success status
     */
    suspend fun init(version: String, machine: String, debug: Boolean): Int = withContext(Dispatchers.IO) {
        // sessionLock stays held after a successful init and is released only by exit, so a second
        // init waits until the session is closed. deviceListLock is held only for the native call.
        sessionLock.lock()
        deviceListLock.lock()
        val status = try {
            // The library is loaded once per process. Debug logging can only be enabled on that
            // first load.
            if (libraryUnloaded) {
                System.load("$version/libsanejni.so")
                if (debug) nativeEnableDebug()
                libraryUnloaded = false
            }
            val result = nativeInit(version, machine)
            if (result != 0) {
                sessionLock.unlock()
            }
            result
        } catch (e: UnsatisfiedLinkError) {
            // A failed load ends the session too, so a later init can try again.
            sessionLock.unlock()
            throw e
        } finally {
            deviceListLock.unlock()
        }
        return@withContext status
    }

    /**
     * Open the device for the further operations.
     * @param deviceName a name of the device to open
     * @return a status of operation, 0 is the success status
     */
    suspend fun open(deviceName: String): Int {
        return withContext(Dispatchers.IO) {
            // stays locked while the device is open, released by close() or on failure
            initLock.lock()
            openLock.withLock {
                val status = nativeOpen(deviceName)
                if (status != 0) initLock.unlock()
                status
            }
        }
    }

    /**
     * Initiate a scanning process and scan the image. Results will be saved to specified position
     * @param path a full path to the file where a resulting JPEG image will be saved
     * @param progress a callback function with the current overall progress passed as an argument,
     * returning true to cancel the scan
     * @return a triple of the operation status and the scanned data's width and height
     */
    suspend fun scan(path: String, progress: (Int) -> (Boolean)): Triple<Int, Int, Int> = withContext(Dispatchers.IO) {
        openLock.withLock {
            var status = nativeStart()
            if (status != 0) return@withContext Triple(status, 0, 0)
            val parameters = IntArray(5)
            status = nativeGetParameters(parameters)
            if (status != 0) return@withContext Triple(status, 0, 0)
            // Parameters mapping:
            // 0 - format
            //     SANE_FRAME_GRAY (0)
            //     SANE_FRAME_RGB (1)
            // 1 - bytes per line
            // 2 - width in pixels
            // 3 - height in pixels
            // 4 - depth (bits per sample)
            val format: Int = parameters[0]
            val inputBytesPerLine = parameters[1]
            val width = parameters[2]
            val height = parameters[3]
            val depth: Int = parameters[4]
            val jpegColorComponents = when (format) {
                0 -> 1
                1 -> 3
                else -> 0
            }
            val jpegColorSpace = when (format) {
                0 -> 1
                1 -> 2
                else -> 0
            }
            val jpegQuality = 90
            val bitsPerLine = width.toLong() * jpegColorComponents * depth
            // Rejecting here keeps the later loops in bounds: each line must hold
            // width*components*depth bits, and the whole image size must fit in an Int because the
            // read buffer and the progress total are computed in Int arithmetic.
            if (jpegColorComponents == 0 || (depth != 1 && depth != 8 && depth != 16) ||
                width <= 0 || height <= 0 || inputBytesPerLine <= 0 ||
                inputBytesPerLine.toLong() * 8 < bitsPerLine ||
                inputBytesPerLine.toLong() * height > Int.MAX_VALUE) {
                nativeCancel()
                // 4 is returned as the invalid-argument status. The scan started above is
                // cancelled first.
                return@withContext Triple(4, 0, 0) // SANE_STATUS_INVAL
            }
            nativeJpegStartCompress(path, width, height, jpegColorComponents,
                jpegColorSpace, jpegQuality)
            // About a tenth of the whole image is read at a time. For example, 3000 bytes per line
            // and 4000 lines give a 1,200,000 byte buffer. It is at least 1 byte so a tiny image
            // still gets a usable buffer.
            val readBuffer = ByteArray((inputBytesPerLine * height / 10).coerceAtLeast(1)) // Buffer for portion of input
            val readSize = IntArray(1) // Buffer to retrieve the length of actually read data
            var outputBytes = ByteArray(inputBytesPerLine)   // Scanned data for single scanline
            var outputBytesSize = 0
            var percentStep: Long
            var readSoFar: Int = 0
            var total: Int = inputBytesPerLine * height
            var outputBytesConverted: ByteArray
            var cancel = false
            try {
            while (!cancel && nativeRead(readBuffer, readSize).also { status = it } == 0) {
                var i = 0
                while (i < readSize[0]) {
                    // current portion of data for single scanline
                    val l = (readSize[0] - i).coerceAtMost(outputBytes.size - outputBytesSize)
                    System.arraycopy(readBuffer, i, outputBytes, outputBytesSize, l)
                    outputBytesSize += l
                    if (outputBytesSize == outputBytes.size) { // single scanline box filled with readBuffer data
                        // Data preparation: expand 1-bit samples to bytes, reduce 16-bit samples to 8 bits
                        outputBytesConverted = when (depth) {
                            1 -> {
                                val outputBytesTemp = ByteArray(outputBytes.size * 8)
                                // expand each bit to a whole byte
                                for (index in 0 until outputBytesTemp.size) {
                                    // Bits are taken most significant first. For RGB, output byte
                                    // index n reads input byte (n/24)*3 + n%3 and bit 7 - (n/3)%8,
                                    // so every sample of a pixel comes from the same bit position
                                    // of its own channel byte; a set bit becomes 255 and a clear
                                    // bit 0.
                                    outputBytesTemp[index] = if (((outputBytes[index / (jpegColorComponents * 8) * jpegColorComponents +
                                                    index % jpegColorComponents].toInt() and 255) shr (7 - index / jpegColorComponents % 8) and 1.toByte()
                                                    .toInt()) == 0) 0 else 255.toByte()
                                }
                                outputBytesTemp
                            }
                            8 -> outputBytes
                            16 -> {
                                val outputBytesTemp = ByteArray(outputBytes.size / 2)
                                // get high bits only
                                for (index in 0 until outputBytesTemp.size) {
                                    // Only the odd byte of each 16-bit sample is kept; this
                                    // assumes the high byte comes second, so with the other byte
                                    // order the image would be built from the low bits.
                                    outputBytesTemp[index] = outputBytes[index * 2 + 1]
                                }
                                outputBytesTemp
                            }
                            else -> ByteArray(0)
                        }
                        nativeJpegWriteScanline(outputBytesConverted)
                        outputBytesSize = 0
                    }
                    i += l
                }
                // Progress is reported only when the whole percent value changes, so the callback
                // runs at most about 100 times. It runs on the main thread, and its result stops
                // the read loop before the next read.
                percentStep = readSoFar * 100L / total
                readSoFar += readSize[0]
                if ((readSoFar * 100L / total) != percentStep) { // change progress
                    withContext(Dispatchers.Main) {
                        cancel = progress((readSoFar * 100L / total).toInt())
                    }
                }
            }
            } finally {
            // This is called even after a normal end of data, so the device is always reset before
            // the JPEG file is closed.
            nativeCancel()
            nativeJpegFinishCompress()
            }
            // A cancellation by the callback counts as success, and so does status 5, which the
            // read loop gets when the data runs out. Any other failing status is passed on.
            status = if (cancel) 0 else { // if it's a cancellation, consider scan has stopped correctly
                if (status == 5) 0 else status
            }
            Triple(status, width, height)
        }
    }

    /**
     * Set value to the specified option
     * @param index an ID of an option
     * @param value a value to be set
     * @return the status code of a native operation
     */
    suspend fun setOption(index: Int, value: Any?) = withContext(Dispatchers.IO) {
        // Values of any other type are ignored, and 0 is returned without a native call.
        when (value) {
            is Boolean -> nativeSetOptionValueInt(index, if (value) 1 else 0)
            is Int -> nativeSetOptionValueInt(index, value)
            is Double -> nativeSetOptionValueInt(index, value.toFixed())
            is String -> nativeSetOptionValueString(index, value)
            else -> 0
        }
    }

    private external fun nativeInit(version: String, machine: String): Int

    private external fun nativeExit()

    private external fun nativeGetDevices(array: Array<Array<Array<String>>?>): Int

    private external fun nativeOpen(deviceName: String): Int

    private external fun nativeClose()

    private external fun nativeGetOptionDescriptor(i: Int, values: Array<Any?>): Int

    private external fun nativeGetOptionValueInt(optionID: Int, result: IntArray): Int

    private external fun nativeGetOptionValueString(optionID: Int, result: Array<String?>): Int

    private external fun nativeSetOptionValueInt(optionID: Int, value: Int): Int

    private external fun nativeSetOptionValueString(optionID: Int, value: String): Int

    private external fun nativeStart(): Int

    private external fun nativeGetParameters(parameters: IntArray): Int

    private external fun nativeCancel()

    private external fun nativeEnableDebug()

    private external fun nativeRead(buf: ByteArray, len: IntArray): Int

    private external fun nativeJpegStartCompress(cachePathPrefix: String, width: Int, height: Int,
                                                 colorComponents: Int, colorSpace: Int,
                                                 quality: Int)

    private external fun nativeJpegWriteScanline(data: ByteArray)

    private external fun nativeJpegFinishCompress()
}
