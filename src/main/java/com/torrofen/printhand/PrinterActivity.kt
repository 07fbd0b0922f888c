/*
 * Finds a saved print session by the serial number in the starting intent. It shows the session's
 * name as the title and, as lines of text, its location, its make and model, and its connection
 * type.
 */
package com.torrofen.printhand

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import app.util2.PrinterLabelsKt
import com.hammermill.premium.R
import com.torrofen.printhand.ui.BaseActivity
import print.session.PrintSession

/** A stored printer's details: its name, location, make and model, and connection. */
class PrinterActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val serial = intent.getStringExtra(EXTRA_SERIAL)
    // The session is looked up again in the print service's list rather than passed in; if none
    // matches the serial, the screen closes.
    val session = (application as App).printService.printers.filterIsInstance<PrintSession>().firstOrNull { it.serialNumber == serial }
    if (session == null) {
      finish()
      return
    }
    setContentView(R.layout.activity_printer_details)
    setToolbar(findViewById(R.id.toolbar))
    title = PrinterLabelsKt.getPrinterName(session, this)
    // Null parts are dropped and empty lines are filtered out. With make "X" and no model, the
    // middle line is "X"; with neither, it is "" and is dropped.
    findViewById<TextView>(R.id.details).text = listOfNotNull(
      PrinterLabelsKt.getPrinterLocation(session, this),
      listOfNotNull(session.make, session.model).joinToString(" "),
      session.describeConnectionType()
    ).filter { it.isNotEmpty() }.joinToString("\n")
  }

  companion object {
    private const val EXTRA_SERIAL = "serial"

    /** [newTask] is for callers outside an activity, such as the print service. */
    @JvmStatic
    fun createIntent(context: Context, session: PrintSession, newTask: Boolean): Intent =
      Intent(context, PrinterActivity::class.java).putExtra(EXTRA_SERIAL, session.serialNumber).apply {
        // Starting an activity from a context that is not an activity needs this flag.
        if (newTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }

    @JvmStatic
    fun start(context: Context, session: PrintSession) {
      context.startActivity(createIntent(context, session, false))
    }
  }
}
