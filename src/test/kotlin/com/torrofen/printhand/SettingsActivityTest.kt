/*
 * Drives the settings screen under Robolectric and checks that what it changes reaches the rest of
 * the app: deleting an installed printer, reordering the main menu, hiding sources through managed
 * configuration, and deleting a library pack and then failing to download it. Most tests follow
 * one path: open builds a SettingsActivity and swaps in the fragment under test, rows lays out its
 * list so that every row has a view, a click opens a dialog, and confirm presses that dialog's
 * positive button. idle drains the main looper after each step, because the UI posts its updates
 * instead of applying them inside the click.
 */
package com.torrofen.printhand

import android.content.DialogInterface
import android.content.Intent
import android.content.RestrictionsManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import app.assetdownload.LibraryManager
import app.menu.MenuFragment
import app.util2.PreferencesKt
import com.hammermill.premium.R
import com.mobeta.android.dslv.DragSortListView
import com.torrofen.printhand.ui.ActivityMain
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import packserver.LibPackServer

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * The cast to App exposes printService, fileManager and coroutineScope, which the tests reach
     * directly; it throws if the test application is another class.
     */
    private val app = RuntimeEnvironment.getApplication() as App

    /**
     * Runs every task already queued on the main looper, so posted fragment transactions, dialog
     * clicks and list updates have happened before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() takes the activity through create, start and resume before the fragment is shown;
     * the controller is returned so that callers can pause the activity later.
     */
    private fun open(fragment: Class<out androidx.fragment.app.Fragment>) =
        Robolectric.buildActivity(SettingsActivity::class.java).setup().also {
            it.get().showFragment(fragment, R.string.settings)
            idle()
        }

    private fun SettingsActivity.rows(): List<View> {
        // Idles first so that pending adapter changes, such as a removal confirmed just before,
        // are in the list before it is measured.
        idle()
        // A manual measure and a 1000 by 4000 layout make the RecyclerView bind a holder for every
        // position it can fit; a row placed below 4000 pixels would get no holder, and the !! on
        // the next line would throw.
        val list = findViewById<RecyclerView>(R.id.recycler_view).apply { measure(0, 0); layout(0, 0, 1000, 4000) }
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Reads the tiles' tags in on-screen order; every child of the menu must carry a String tag,
     * or the cast throws.
     */
    private fun mainMenu(main: ActivityMain) = main.findViewById<ViewGroup>(R.id.menu).children.map { it.tag as String }.toList()

    private fun dragMenuRow(from: Int, to: Int) {
        // Opens the menu editor as the settings screen would, through the same showFragment path.
        val settings = open(MenuFragment::class.java)
        val fragment = settings.get().supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        // Reads the fragment's private dropListener by reflection and calls drop with the two list
        // indexes, which is what the drag-sort list reports when a drag ends.
        val drop = MenuFragment::class.java.getDeclaredField("dropListener").apply { isAccessible = true }.get(fragment)
        (drop as DragSortListView.DropListener).drop(from, to)
        // Pausing takes the settings activity out of the foreground before the test resumes the
        // main screen; the assertions read the menu only after that.
        settings.pause()
    }

    /**
     * Walks the view tree depth first and collects the text of every TextView in it, so an error
     * shown anywhere in the window can be found by its string.
     */
    private fun View.texts(): List<String> =
        if (this is ViewGroup) children.flatMap { it.texts() }.toList() else listOfNotNull((this as? TextView)?.text?.toString())

    @Test
    fun listsTheInstalledPrintersAndDeletesOne() {
        val printers = app.printService
        // Each printer is created and then made default in turn, so Printer B is set last; the
        // list below shows B first and A second.
        listOf("Printer A", "Printer B").forEach { printers.setDefaultPrinter(printers.createJob(0, setOf(it), it, "127.0.0.1", it)) }
        val activity = open(SettingsActivity.PrintersFragment::class.java).get()
        val rows = activity.rows()
        assertEquals(listOf("Printer B", "Printer A"), rows.map { it.findViewById<TextView>(R.id.title).text.toString() })
        // Row 1 is Printer A, so the confirmed removal must leave only Printer B, both in the list
        // and in printService.
        rows[1].findViewById<View>(R.id.remove).performClick()
        confirm()
        assertEquals(listOf("Printer B"), activity.rows().map { it.findViewById<TextView>(R.id.title).text.toString() })
        assertEquals(1, printers.printers.size)
    }

    @Test
    fun reorderedMenuShowsOnTheMainScreen() {
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup()
        val before = mainMenu(main.get())
        // Moving row 0 to index 2 turns a menu [a, b, c, d, ...] into [b, c, a, d, ...], which the
        // assertion below rebuilds from before.
        dragMenuRow(0, 2)
        // The main activity is paused and resumed so it reads the menu order again after the
        // change made in settings.
        main.pause().resume()
        assertEquals(listOf(before[1], before[2], before[0]) + before.drop(3), mainMenu(main.get()))
    }

    // With the files row stored but hidden, list index 0 is stored position 1.
    @Test
    fun reorderWithAHiddenSourceMovesTheDraggedRow() {
        // This first launch runs with no restrictions, so the files row is stored before the
        // configuration hides it.
        Robolectric.buildActivity(ActivityMain::class.java).setup()
        // The restrictions are set on the shadow RestrictionsManager, and the broadcast then tells
        // the app to read them again.
        shadowOf(app.getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(bundleOf("source_files" to false))
        app.sendBroadcast(Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED))
        idle()
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup()
        val before = mainMenu(main.get())
        dragMenuRow(0, 2)
        main.pause().resume()
        assertEquals(listOf(before[1], before[2], before[0]) + before.drop(3), mainMenu(main.get()))
    }

    // The scan tile is off in this build whatever the configuration says (PrintCapabilities.isScanEnabled).
    @Test
    fun managedConfigurationHidesTheSourcesItTurnsOff() {
        // The menu is read once before any restriction so that the expected list can be built from
        // it.
        val before = mainMenu(Robolectric.buildActivity(ActivityMain::class.java).setup().get())
        assertTrue(before.containsAll(listOf("files", "gallery")))
        val restrictions = app.getSystemService(RestrictionsManager::class.java)
        shadowOf(restrictions).setApplicationRestrictions(bundleOf("source_files" to false, "source_images" to false, "scan" to false))
        app.sendBroadcast(Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED))
        idle()
        val after = mainMenu(Robolectric.buildActivity(ActivityMain::class.java).setup().get())
        // List minus a list removes each named tag; a tag that was never shown, such as scan, is
        // simply not found and changes nothing.
        assertEquals(before - listOf("files", "gallery", "scan"), after)
    }

    // The pack catalogue (app.resources2.ProductIds) is blank in the source, so every pack counts as
    // up to date: the rows offer delete, and a download from the stand-in finds no pack (".zip").
    @Test
    fun deletesAPackAndAFailedDownloadShowsTheError() {
        // The server serves an empty packs directory under the cache dir, and use closes it when
        // the test ends.
        LibPackServer(File(app.cacheDir, "packs").apply { mkdirs() }).use { server ->
            PreferencesKt.getAppPreferences(app).edit().putString("lib_packs_url", server.url).commit()
            // fileManager$delegate is the backing field of a by-lazy property; an
            // already-initialised lazy put in its place makes the app use a LibraryManager built
            // after the packs URL was stored.
            App::class.java.getDeclaredField("fileManager\$delegate").apply { isAccessible = true }
                .set(app, lazyOf(LibraryManager(app, app.coroutineScope)))
            // A one-byte library file makes the k2render pack look installed, so its row offers
            // delete.
            val pack = File(app.fileManager.getInternalDir("lib_k2render"), "libk2render.so").apply { writeBytes(byteArrayOf(1)) }
            val activity = open(SettingsActivity.LibrariesFragment::class.java).get()
            activity.rows()[0].findViewById<View>(R.id.delete).performClick()
            confirm()
            // One ten-second deadline covers both polling loops below.
            val end = System.currentTimeMillis() + 10_000
            // The deletion finishes off the main thread, so the loop alternates draining the
            // looper with short sleeps until the file is gone or time runs out.
            while (pack.exists() && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
            assertFalse(pack.exists())

            var failed = false
            // failed becomes true only when the callback reports ok == false; a null ok leaves it
            // false.
            app.fileManager.load("lib_k2render") { _, ok -> failed = ok == false }
            while (!failed && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
            // Laying out the rows again binds them to the failed state, so the error text is in
            // the view tree when it is searched.
            activity.rows()
            idle()
            assertTrue(activity.window.decorView.texts().contains(activity.getString(R.string.download_failed)))
        }
    }
}
