/*
 * Covers the ways a printer is added: by address through the creator screen into a loopback IPP
 * printer, an empty address being refused, discovery through mDNS on loopback, and a Windows share
 * served by a local smbd that is picked with its driver name. Each test starts from a call to
 * forgetViewModelFactory, and the address and share tests end by feeding the picker's result
 * intent back to ActivityPrinter and reading the default printer it stored. The share test relies
 * on external processes: startSmbd writes a samba configuration under a temporary directory, adds
 * a user, starts smbd and waits for port 445; run executes each command and fails the test on a
 * nonzero exit; and rpcclient uses run to set the printer's driver. The finally block stops both
 * samba daemons and deletes the directory, even if an assertion fails.
 */
package com.torrofen.printhand.ui

import com.torrofen.printhand.await
import com.torrofen.printhand.forgetViewModelFactory
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import app.printing.PrintResult
import app.printing.PrinterManager
import com.google.android.material.textfield.TextInputLayout
import com.hammermill.premium.R
import com.torrofen.printhand.App
import com.torrofen.printhand.NetworkPrinterCreatorActivity
import com.torrofen.printhand.NetworkPrinterPickerActivity
import androidx.recyclerview.widget.RecyclerView
import app.discovery.PrinterDiscovery.DiscoveredPrinter
import com.torrofen.printhand.WindowsSharedPrinterPickerActivity
import app.printer.discovery.PrinterDiscovery.SharedPrinter
import com.torrofen.printhand.WindowsSharedPrinterPickerActivity.PrinterListViewModel
import connection.IppConnection
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.printer.LoopbackPrinter

@RunWith(RobolectricTestRunner::class)
class ActivityPrinterTest {
    @Before
    fun resetViewModelFactory() {
        forgetViewModelFactory()
    }

    /**
     * Returns the EditText inside a TextInputLayout; the !! throws if the layout holds no edit
     * text.
     */
    private fun Activity.field(id: Int): EditText = findViewById<TextInputLayout>(id).editText!!

    @Test
    fun printerAddedByAddressGetsItsDriverAndStaysCurrentAfterRestart() {
        LoopbackPrinter().use { printer ->
            val activity = Robolectric.buildActivity(ActivityPrinter::class.java).setup().get()
            // The first child of the Wi-Fi section starts the network picker for a result, and the
            // started intent is kept so the result can be returned to it.
            activity.findViewById<ViewGroup>(R.id.printer_wifi).getChildAt(0).performClick()
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(NetworkPrinterPickerActivity::class.java.name, picker.intent.component!!.className)

            // The picker's "add by address" screen; its result goes back to ActivityPrinter unchanged.
            val creator = Robolectric.buildActivity(NetworkPrinterCreatorActivity::class.java).setup().get()
            // The printer is named by the loopback address and a display name; pm_ipp then chooses
            // IPP, so the port and queue fields below are what the creator uses.
            creator.field(R.id.address_wrap).setText(printer.address)
            creator.field(R.id.name_wrap).setText("Zebra ZQ520")
            creator.findViewById<View>(R.id.pm_ipp).performClick()
            creator.field(R.id.port_wrap).setText("${printer.ippPort}")
            creator.field(R.id.queue_wrap).setText(printer.ippPath)
            creator.findViewById<View>(R.id.add_button).performClick()
            // The creator must finish on its own after Add, so its result intent is set before it
            // is read.
            await { creator.isFinishing }
            // The result is returned under the picker's intent, so ActivityPrinter handles it as
            // the answer to its own request.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(creator).resultIntent)
            await { activity.isFinishing }

            val app = activity.application as App
            assertEquals("internal|||generic_zebra", app.printService.defaultPrinter.make)

            // A restart: a new manager reads the current printer back and reaches it over IPP.
            val restarted = PrinterManager(app, app.printHand, app.appInfo, app.windowsAuth) { _, _ -> }
            // The new manager is built from the same app and its dependencies, with a callback
            // that ignores its arguments, so everything it knows must come from stored state.
            val current = restarted.defaultPrinter
            // The serial number is the entered name without spaces: "Zebra ZQ520" gives
            // "ZebraZQ520".
            assertEquals(listOf("ZebraZQ520", "Zebra ZQ520"), listOf(current.serialNumber, current.model))
            var result: PrintResult? = null
            // result!! assumes dispatchJob calls back before it returns; if the callback came
            // later, result would still be null and the next line would throw.
            restarted.dispatchJob(current) { result = it }
            assertTrue(result!!.succeeded)
            (current.connection as IppConnection).connect { out, _ -> out.write("page".toByteArray()) }
            // single() also requires that exactly one job reached the printer, so sending during
            // dispatch as well would fail here.
            assertArrayEquals("page".toByteArray(), printer.jobs.single().data)
        }
    }

    @Test
    fun addressLeftEmptyIsRefused() {
        val creator = Robolectric.buildActivity(NetworkPrinterCreatorActivity::class.java).setup().get()
        creator.field(R.id.name_wrap).setText("Office")
        creator.findViewById<View>(R.id.pm_raw).performClick()
        // An error of a single space marks the address field as wrong without showing a message,
        // and the Add button stays disabled.
        assertEquals(" ", creator.findViewById<TextInputLayout>(R.id.address_wrap).error)
        assertFalse(creator.findViewById<View>(R.id.add_button).isEnabled)
    }

    /**
     * Both the mDNS and the SMB tests use the loopback address, so nothing leaves the machine.
     */
    private val loopback = InetAddress.getLoopbackAddress()

    @Test
    fun printerAnnouncedByMdnsIsFound() {
        // The listener is the app's private nested class, built by reflection through its only
        // constructor, with an Unconfined scope so its work runs on the calling thread, empty maps
        // and list, and a callback that stores a copy of the list it reports.
        var found: List<DiscoveredPrinter>? = null
        // The app's own listener; discover() itself would listen on every multicast interface, off loopback.
        val listener = Class.forName("app.discovery.PrinterDiscovery\$ServiceListener").declaredConstructors.single()
            .apply { isAccessible = true }.newInstance(CoroutineScope(Dispatchers.Unconfined), HashMap<Any, Any>(),
                HashMap<Any, Any>(), ArrayList<Any>(), { list: List<DiscoveredPrinter>?, _: Exception? -> found = list?.toList() })
        // The "office" JmDNS announces one IPP service on port 6310 with ty and rp entries, which
        // the assertions below read back as the model and the path.
        JmDNS.create(loopback, "office").use { office ->
            office.registerService(ServiceInfo.create("_ipp._tcp.local.", "Office Zebra", 6310, 0, 0,
                mapOf("ty" to "Zebra ZQ520", "rp" to "ipp/printer")))
            // A second JmDNS named "phone" listens on the same interface; use closes phone before
            // office, and the wait ends at the first report.
            JmDNS.create(loopback, "phone").use { phone ->
                phone.addServiceListener("_ipp._tcp.local.", listener as ServiceListener)
                await { found != null }
            }
        }
        val printer = found!!.single()
        // serverName comes from the announcing JmDNS name, and serviceName from the name the
        // service was registered under.
        assertEquals(listOf("office", "Office Zebra", "Zebra ZQ520"), listOf(printer.key.serverName, printer.key.serviceName, printer.model))
        assertEquals(listOf(6310, "ipp/printer"), listOf(printer.ippInfo!!.port, printer.ippInfo!!.path))
        assertTrue(loopback in printer.hosts)
    }

    /** Debian's samba (package samba) on loopback: jcifs-ng dials port 445 for a host named without a port. */
    private fun startSmbd(dir: File): Process {
        // The config starts with a [global] section and ends with a printable guest share whose
        // print command deletes each spooled file. Each directory setting gets a subdirectory
        // named after its first word: "pid directory" becomes dir/pid, which the finally block
        // reads.
        val conf = File(dir, "smb.conf")
        conf.writeText(listOf("interfaces = lo", "bind interfaces only = yes", "smb ports = 445", "disable netbios = yes",
            "map to guest = Bad User", "load printers = no", "printcap name = /dev/null", "printing = bsd",
            "log file = $dir/log").plus(listOf("private dir", "lock directory", "state directory", "cache directory", "pid directory", "ncalrpc dir")
                .map { File(dir, it.substringBefore(' ')).mkdir(); "$it = $dir/${it.substringBefore(' ')}" })
            .joinToString("\n", "[global]\n", "\n[Office Zebra]\npath = $dir\nprintable = yes\nguest ok = yes\nprint command = rm -f %s\n"))
        // root as a samba user of its own passdb: the spooler lets root set a printer's driver
        run(dir, "smbpasswd", "-c", conf.path, "-s", "-a", "root", input = "secret\nsecret\n")
        // smbd keeps a process group of its own: on SIGTERM it stops its whole group.
        val smbd = ProcessBuilder("/usr/sbin/smbd", "--foreground", "--debug-stdout", "-s", conf.path)
            .redirectErrorStream(true).redirectOutput(File(dir, "out")).start()
        // Polls until port 445 accepts a connection; if smbd has died meanwhile, the assertion's
        // message is its captured output.
        await { runCatching { Socket(loopback, 445).close() }.isSuccess }
        assertTrue(File(dir, "out").readText(), smbd.isAlive)
        return smbd
    }

    private fun run(dir: File, vararg command: String, input: String = ""): String {
        // The process runs in dir, with errors merged into its output so the failure message shows
        // both.
        val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
        // The input is written and stdin is then closed, so a command that reads stdin gets end of
        // file after the given lines.
        process.outputStream.use { it.write(input.toByteArray()) }
        // All output is read before waitFor, so a command that prints a lot cannot block on a full
        // pipe.
        val output = process.inputStream.bufferedReader().readText()
        // A nonzero exit fails the test, with the command's output as the message.
        assertEquals(output, 0, process.waitFor())
        return output
    }

    /** Samba's rpcclient (package smbclient) over the spooler's RPC, as root. */
    private fun rpcclient(dir: File, command: String) =
        run(dir, "rpcclient", "-s", File(dir, "smb.conf").path, "-U", "root%secret", "-c", command, "127.0.0.1")

    @Test
    fun windowsSharedPrinterIsListedWithItsShare() {
        val dir = Files.createTempDirectory("smb").toFile()
        val smbd = startSmbd(dir)
        try {
            // The share's printer gets a Windows driver name, read back as the spooler reports it.
            rpcclient(dir, "setdriver \"Office Zebra\" \"ZDesigner ZP 450-200 dpi\"")
            // Takes the text between "drivername:[" and the last ']' on that line of the spooler's
            // level 2 answer; the !! throws if there is no such line.
            val driver = Regex("drivername:\\[(.*)]").find(rpcclient(dir, "getprinter \"Office Zebra\" 2"))!!.groupValues[1]
            val activity = Robolectric.buildActivity(ActivityPrinter::class.java).setup().get()
            // The first child of the SMB section starts the share picker for a result.
            activity.findViewById<ViewGroup>(R.id.printer_smb).getChildAt(0).performClick()
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(WindowsSharedPrinterPickerActivity::class.java.name, started.intent.component!!.className)
            // The picker reopens on the host it last showed (its own cache) instead of browsing the network.
            val model = PrinterListViewModel::class.java
            // Both fields are static, hence set(null, ...); a load time of now makes the cached
            // host count as fresh.
            model.getDeclaredField("lastLoadTime").apply { isAccessible = true }.set(null, System.currentTimeMillis())
            model.getDeclaredField("lastHost").apply { isAccessible = true }.set(null, "127.0.0.1")
            val picker = Robolectric.buildActivity(WindowsSharedPrinterPickerActivity::class.java, started.intent).setup().get()
            // The provider is built on the picker, so it returns the same ViewModel instance the
            // activity uses.
            val listed = ViewModelProvider(picker)[PrinterListViewModel::class.java]
            await { listed.stateLiveData.value != PrinterListViewModel.ListState.LOADING }
            // The host's shares follow the entry that leads back to the host list.
            assertEquals(listOf(null, "Office Zebra"), listed.printersLiveData.value!!.map { (it as SharedPrinter?)?.name })
            // The list is measured and laid out at 1080 by 1920 so that the holder at position 1,
            // the share, exists and can be clicked.
            val items = picker.findViewById<RecyclerView>(R.id.items)
            items.measure(1080, 1920)
            items.layout(0, 0, 1080, 1920)
            items.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            await { picker.isFinishing }
            // parseResult reads the picked share from the result intent; the !! throws if it
            // yields none.
            val picked = WindowsSharedPrinterPickerActivity.PrinterPickerContract().parseResult(Activity.RESULT_OK, shadowOf(picker).resultIntent)!!
            // The printer comes with its driver name, as the spooler reports it.
            assertEquals(listOf("127.0.0.1", "Office Zebra", driver), listOf(picked.host, picked.name, picked.model))
            // By that name the registry picks the Zebra ZP 450 (ZPL) driver, not the share name's generic (CPCL) one.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
            // ActivityPrinter must finish once it has stored the share as the default printer.
            await { activity.isFinishing }
            assertEquals("internal|||generic_zebra_zpl", (activity.application as App).printService.defaultPrinter.make)
        } finally {
            // smbd starts samba-dcerpcd (the share listing, the spooler) detached, so that one is stopped by its pid file.
            File(dir, "pid/samba-dcerpcd.pid").takeIf { it.exists() }?.let { ProcessHandle.of(it.readText().trim().toLong()).ifPresent { it.destroy() } }
            // Stopping smbd and waiting for it to exit comes before deleting the directory it
            // uses.
            smbd.destroy()
            smbd.waitFor()
            dir.deleteRecursively()
        }
    }
}
