package app.render

/**
 * What discovery knows about a printer, used to pick its driver: model and title (names), the
 * page description languages (mDNS "pdl"), the IEEE 1284 command set (usb_CMD), colour, whether it
 * speaks IPP, its URF raster formats and the Star port name and settings.
 */
class PrintConfig(
    val model: String?,
    val title: String?,
    val language: String?,
    val command: String?,
    val color: Boolean,
    val ipp: Boolean,
    val urf: String?,
    val starPort: String?,
    val starPortSettings: String?,
)
