package connection

/** A connection to a printer at a network address. */
abstract class NetworkConnection protected constructor(
    protocol: String,
    @JvmField val host: String,
    @JvmField protected val timeoutProvider: Connection.TimeoutProvider,
) : Connection("$protocol://$host", protocol)
