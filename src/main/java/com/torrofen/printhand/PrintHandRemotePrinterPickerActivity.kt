/*
 * Signs in with the server address, login and password the user types, lists the printers returned
 * for that token, and returns the picked one as a Bundle of its fields. The view model runs the
 * two requests in order and publishes the printers, a loading flag and an error text, which the
 * activity observes. finishWithPrinter and RemotePickerContract.parseResult are the two halves of
 * that Bundle format, so a key changed in one must change in the other.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.core.os.BundleCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.analytics.AnalyticsLogger
import com.hammermill.premium.R
import kotlinx.coroutines.launch
import printapi.PrinterService
import printapi.PrinterService.PrinterInfo2

/**
 * Signs in to a business print server and lists the printers the account may use.
 */
class PrintHandRemotePrinterPickerActivity : BaseActivity() {

    /**
     * Unlike the network picker, nothing loads at creation; the first request starts with signIn.
     */
    class RemotePickerViewModel(app: Application) : AndroidViewModel(app) {
        val printers = MutableLiveData<List<PrinterInfo2>>(emptyList())
        val loading = MutableLiveData(false)
        val error = MutableLiveData<String?>(null)

        fun signIn(server: String, login: String, password: String) {
            // The old printers and error are cleared first, so a new sign-in never shows a stale
            // list beside a new error.
            printers.value = emptyList()
            error.value = null
            loading.value = true
            viewModelScope.launch {
                try {
                    val appInfo = getApplication<App>().appInfo
                    val token = PrinterService.fetchToken(appInfo, server, login, password)
                    // A response without a token ends the attempt with its error text; the printer
                    // list is fetched only with a token.
                    if (token.token == null) {
                        error.value = token.error
                    } else {
                        val result = PrinterService.fetchPrinters(appInfo, server, token.token)
                        // The printers arrive in result.jobs; when that is null, the error text is
                        // shown instead.
                        if (result.jobs != null) printers.value = result.jobs else error.value = result.error
                    }
                } catch (e: Exception) {
                    AnalyticsLogger.recordException(e)
                    // An exception with no message still shows its toString.
                    error.value = e.message ?: e.toString()
                }
                loading.value = false
            }
        }
    }

    private val viewModel by lazy { ViewModelProvider(this).get(RemotePickerViewModel::class.java) }
    private val adapter = PickerPrinterAdapter<PrinterInfo2>({ it.title to it.owner }) { finishWithPrinter(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remote_printer_picker)
        setToolbar(findViewById<Toolbar>(R.id.toolbar))
        setTitle(R.string.a_printer_ph_business)
        adapter.attachTo(findViewById(R.id.printer_list))
        // Only the server address is trimmed; the login and password are sent as typed.
        findViewById<View>(R.id.sign_in_button).setOnClickListener {
            viewModel.signIn(
                findViewById<EditText>(R.id.server_address).text.toString().trim(),
                findViewById<EditText>(R.id.login).text.toString(),
                findViewById<EditText>(R.id.password).text.toString())
        }
        viewModel.printers.observe(this) {
            adapter.submit(it)
        }
        viewModel.loading.observe(this) {
            findViewById<View>(R.id.linear_progress_bar).visibility = if (it) View.VISIBLE else View.GONE
            // Disabling the button while loading keeps a second sign-in from starting alongside
            // the first.
            findViewById<View>(R.id.sign_in_button).isEnabled = !it
        }
        viewModel.error.observe(this) {
            // A null error clears the text.
            findViewById<TextView>(R.id.error_text).text = it ?: ""
        }
    }

    private fun finishWithPrinter(printer: PrinterInfo2) {
        setResult(RESULT_OK, Intent().putExtras(Bundle().apply {
            putString("server", printer.server)
            putString("token", printer.token)
            putString("id", printer.id)
            putString("title", printer.title)
            putString("owner", printer.owner)
            putBoolean("stripes", printer.stripes)
            putBoolean("color", printer.color)
            putBoolean("duplex", printer.duplex)
            // Bins and paper formats are stored as lists of Bundles, one per entry, in the
            // printer's order.
            putParcelableArrayList("bins", ArrayList(printer.bins.map { bin ->
                Bundle().apply { putString("id", bin.id); putString("name", bin.name) }
            }))
            putString("default_bin", printer.defaultBin)
            putParcelableArrayList("paper_formats", ArrayList(printer.paperFormats.map { format ->
                Bundle().apply {
                    putString("id", format.id)
                    putString("name", format.name)
                    // Six sizes are packed in this order, and parseResult unpacks them by index. A
                    // format 100 wide and 200 high puts 100 at index 0 and 200 at index 1; the
                    // printable area's x, y, width and height fill indices 2 to 5.
                    putIntArray("size", intArrayOf(format.width, format.height, format.areaX, format.areaY, format.areaWidth, format.areaHeight))
                    putBoolean("custom", format.custom)
                }
            }))
            putString("default_paper_format", printer.defaultPaperFormat)
        }))
        finish()
    }

    class RemotePickerContract : ActivityResultContract<Void?, PrinterInfo2?>() {
        override fun createIntent(context: Context, input: Void?) =
            Intent(context, PrintHandRemotePrinterPickerActivity::class.java)

        override fun parseResult(resultCode: Int, intent: Intent?): PrinterInfo2? {
            // A missing result intent, or one without extras, gives null.
            val extras = intent?.extras ?: return null
            return PrinterInfo2(
                extras.getString("server", ""), extras.getString("token", ""),
                extras.getString("id", ""), extras.getString("title", ""), extras.getString("owner", ""),
                extras.getBoolean("stripes"), extras.getBoolean("color"), extras.getBoolean("duplex"),
                BundleCompat.getParcelableArrayList(extras, "bins", Bundle::class.java)
                    ?.map { PrinterInfo2.Bin(it.getString("id", ""), it.getString("name", "")) } ?: emptyList(),
                extras.getString("default_bin", ""),
                BundleCompat.getParcelableArrayList(extras, "paper_formats", Bundle::class.java)?.map {
                    // A format without a size array gets six zeros, so a missing array does not
                    // break the indexing below.
                    val size = it.getIntArray("size") ?: IntArray(6)
                    PrinterInfo2.PaperFormat(it.getString("id", ""), it.getString("name", ""),
                        size[0], size[1], size[2], size[3], size[4], size[5], it.getBoolean("custom"))
                } ?: emptyList(),
                extras.getString("default_paper_format", ""))
        }
    }
}
