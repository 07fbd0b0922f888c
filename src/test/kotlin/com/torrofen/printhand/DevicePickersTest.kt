/*
 * Runs each device picker end to end through ActivityMain. One SQLite-backed Rows provider is
 * registered under the media, calendar, call log, mms-sms and contacts authorities, and put fills
 * it per uri. throughMain fires one of ActivityMain's private result launchers by reflection, runs
 * the requested picker, hands its result back and returns the preview ActivityMain then starts, or
 * null. Each test drives a picker's UI and checks the preview's class and data. The web test also
 * serves a page from a loopback HttpServer and saves it through the ArchivingWebView shadow.
 */
package com.torrofen.printhand

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.constraintlayout.helper.widget.Flow
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.conversations.CalendarData
import app.conversations.CallLogData
import app.conversations.ConversationList
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import com.hammermill.premium.R
import com.sun.net.httpserver.HttpServer
import com.torrofen.printhand.ui.ActivityMain
import com.torrofen.printhand.ui.ActivityPreviewCalendar
import com.torrofen.printhand.ui.ActivityPreviewImages
import com.torrofen.printhand.ui.ActivityPreviewMessages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import util.addDays
import util.currentCalendar
import util.getCalendar
import util.startOfDay
import util.toLocalMillis
import java.io.File
import java.net.InetSocketAddress
import java.net.URL

/** The device pickers, each run from ActivityMain's own launcher with rows the test puts in the providers. */
@RunWith(RobolectricTestRunner::class)
class DevicePickersTest {

    /** Rows the test puts in, one SQLite table per path (numbers typed as the device providers' columns), queried the way they answer. */
    class Rows : ContentProvider() {
        /**
         * SQLiteDatabase.create(null) opens an in-memory database, so each registered authority
         * keeps its own rows, and they go away with the provider.
         */
        private val db = SQLiteDatabase.create(null)
        override fun onCreate() = true
        private fun table(uri: Uri) = "\"${uri.path}\""
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // The first insert into a path fixes its columns, and CREATE TABLE IF NOT EXISTS keeps
            // them afterwards, which is why put gives every row the same keys. NUMERIC affinity
            // stores numbers as integers and leaves text such as 555-0100 as text.
            db.execSQL("CREATE TABLE IF NOT EXISTS ${table(uri)}(${values!!.keySet().joinToString { "\"$it\" NUMERIC" }})")
            // The returned uri ends in the new row id.
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))
        }
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val s = uri.pathSegments // calendar instances come as /instances/when/<begin>/<end>
            // Instances are the rows that overlap the window: they begin before the window's end
            // and end after its start. A window from 0 to 100 keeps an event from 50 to 150. The
            // caller's selection and args are not used on this path.
            return if (s[0] == "instances") db.query("\"/instances\"", projection, "\"begin\" < ? AND \"end\" > ?", arrayOf(s[3], s[2]), null, null, sort)
            else db.query(table(uri), projection, selection, args, null, null, sort)
        }
        override fun getType(uri: Uri) = "vnd.android.cursor.dir/rows"
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** Stands in for the platform WebView's archive writer: saves the page it has loaded (fetched again, loopback only). */
    @Implements(WebView::class)
    class ArchivingWebView : ShadowWebView() {
        @Implementation
        protected fun saveWebArchive(basename: String, autoname: Boolean, callback: ValueCallback<String>?) {
            // The archive is a Content-Location header, a blank line, then the page body read from
            // the url again.
            File(basename).writeText("Content-Location: ${getUrl()}\r\n\r\n" + URL(getUrl()).readText())
            callback?.onReceiveValue(basename)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * 24 × 60 × 60 × 1000 ms.
     */
    private val day = 86_400_000L

    @Before
    fun setUp() {
        forgetViewModelFactory()
        for (authority in listOf("media", CalendarContract.AUTHORITY, CallLog.AUTHORITY, "mms-sms", ContactsContract.AUTHORITY))
            Robolectric.buildContentProvider(Rows::class.java).create(ProviderInfo().apply { this.authority = authority })
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private fun put(uri: Uri, vararg rows: Map<String, Any?>) {
        // Takes the union of keys across all rows, and a row lacking a key stores null for it.
        // Rows {a, b} and {a, c} both get a, b and c.
        val keys = rows.flatMap { it.keys }.toSet()
        for (row in rows) app.contentResolver.insert(uri, ContentValues().apply { keys.forEach { putObject(it, row[it]) } })
    }

    /** Runs the main looper until [done] holds (fails if it never does). */
    private fun idleUntil(done: () -> Boolean) {
        // Runs at most 300 rounds with 10 ms sleeps between them; after that the assertion fails
        // if done still does not hold.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    private fun RecyclerView.item(position: Int): View {
        // Lays the list out before each lookup so a holder exists for rows bound since the last
        // call.
        measure(0, 0); layout(0, 0, 1000, 2000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps [id] in the activity's open action mode. */
    private fun AppCompatActivity.actionItem(id: Int) {
        // Reads AppCompatDelegate's private mActionMode field; the cast fails when no action mode
        // is open.
        val mode = delegate.javaClass.getDeclaredField("mActionMode").apply { isAccessible = true }.get(delegate) as ActionMode
        // Runs the item's action as a tap would.
        mode.menu.performIdentifierAction(id, 0)
    }

    /**
     * Launches ActivityMain's [launcher], runs the picker it asks for (or [pickerIntent]) through [pick],
     * hands the picker's result back to ActivityMain and returns the preview it starts.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> throughMain(launcher: String, picker: Class<T>, pickerIntent: Intent? = null, pick: (ActivityController<T>) -> Unit): Intent? {
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        // Drops whatever ActivityMain started during setup, so the next started activity read is
        // the launcher's request.
        shadowOf(main).clearNextStartedActivities()
        (ActivityMain::class.java.getDeclaredField(launcher).apply { isAccessible = true }.get(main) as ActivityResultLauncher<Void?>).launch(null)
        val request = shadowOf(main).nextStartedActivityForResult.intent
        // The gallery test passes the contract's own intent; the others run the picker with the
        // intent ActivityMain sent.
        val controller = Robolectric.buildActivity(picker, pickerIntent ?: request).setup()
        pick(controller)
        idleUntil { controller.get().isFinishing }
        val result = shadowOf(controller.get())
        // Cleared again so that the activity read after receiveResult is the one started in answer
        // to the result.
        shadowOf(main).clearNextStartedActivities()
        shadowOf(main).receiveResult(request, result.resultCode, result.resultIntent)
        // Null when ActivityMain starts nothing, as when the picker finished without a result.
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun galleryAlbumsListedAndTwoImagesReachTheImagesPreview() {
        // Three images in two buckets: Camera holds ids 1 and 3 and Screenshots holds id 2, so the
        // album list has two rows.
        put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            mapOf("_id" to 1L, "_display_name" to "a.jpg", "date_modified" to 100L, "bucket_id" to 7L, "bucket_display_name" to "Camera"),
            mapOf("_id" to 2L, "_display_name" to "b.jpg", "date_modified" to 200L, "bucket_id" to 8L, "bucket_display_name" to "Screenshots"),
            mapOf("_id" to 3L, "_display_name" to "c.jpg", "date_modified" to 300L, "bucket_id" to 7L, "bucket_display_name" to "Camera"))
        val intent = GalleryPickerActivity.PickImagesContract().createIntent(app, null)
        val preview = throughMain("galleryLauncher", GalleryPickerActivity::class.java, intent) { c ->
            val list = { c.get().findViewById<RecyclerView>(R.id.recycler_view) }
            idleUntil { (list().adapter?.itemCount ?: 0) > 0 }
            assertEquals(2, list().adapter!!.itemCount)
            assertEquals("Camera", list().item(0).findViewById<TextView>(R.id.title_view).text)
            list().item(0).performClick()
            idleUntil { list().adapter!!.itemCount == 3 } // the back tile and the album's two images
            // Position 0 is the back tile, so positions 1 and 2 are the album's two images; the
            // preview expects ids 1 and 3.
            list().item(1).findViewById<View>(R.id.selection_view).performClick()
            list().item(2).findViewById<View>(R.id.selection_view).performClick()
            c.get().actionItem(R.id.done)
        }!!
        assertEquals(ActivityPreviewImages::class.java.name, preview.component!!.className)
        // The last segment of each stream uri is the image id.
        assertEquals(listOf(1L, 3L), preview.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.map { ContentUris.parseId(it) })
    }

    private fun calendarRows() {
        put(CalendarContract.Calendars.CONTENT_URI,
            mapOf("_id" to 1L, "calendar_displayName" to "Home", "calendar_color" to 0xFF0000),
            mapOf("_id" to 2L, "calendar_displayName" to "Work", "calendar_color" to 0x00FF00))
        val today = startOfDay(getCalendar()).timeInMillis.toLocalMillis()
        // Three one-hour events on the three days after today, each starting 36,000,000 ms (10 h)
        // after that day's start.
        put(Uri.parse("content://${CalendarContract.AUTHORITY}/instances"), *listOf("Dentist", "Review", "Party").mapIndexed { i, title ->
            val begin = today + (i + 1) * day + 36_000_000
            // calendar_id alternates 1, 2, 1 through 1 + i % 2, and each location is "Room" plus
            // the index.
            mapOf("calendar_id" to 1L + i % 2, "begin" to begin, "end" to begin + 3_600_000, "allDay" to 0, "displayColor" to 0xFF,
                "title" to title, "description" to null, "eventLocation" to "Room $i")
        }.toTypedArray())
    }

    @Test
    fun calendarWeekOfThreeEventsReachesTheCalendarPreview() {
        calendarRows()
        val preview = throughMain("calendarLauncher", CalendarPickerActivity::class.java) { c ->
            val week = c.get().findViewById<TextView>(R.id.selection_on_week_count)
            // All three events fall in the week row, so its count reads 3 once the query is done.
            idleUntil { week.text == app.getString(R.string.calendar_counts_descriptor, "3") }
            assertEquals(app.getString(R.string.calendar_counts_descriptor, "0"), c.get().findViewById<TextView>(R.id.selection_this_month_count).text)
            c.get().findViewById<View>(R.id.selection_on_week).performClick()
        }!!
        assertEquals(ActivityPreviewCalendar::class.java.name, preview.component!!.className)
        val days = (CalendarData.READER.read(preview.data) as CalendarData).days
        // There is one day per event, in order, and each holds a single event whose note is the
        // title.
        assertEquals(listOf("Dentist", "Review", "Party"), days.map { it.events.single().note })
        // Party has index 2, so its location is Room 2.
        assertEquals("Room 2", days[2].events[0].location)
    }

    @Test
    fun calendarWithNoCalendarSelectedReturnsNothing() {
        calendarRows()
        val preview = throughMain("calendarLauncher", CalendarPickerActivity::class.java) { c ->
            val a = c.get()
            idleUntil { a.findViewById<TextView>(R.id.selection_on_week_count).text == app.getString(R.string.calendar_counts_descriptor, "3") }
            // Unchecks every chip the calendar flow references, which leaves no calendar selected.
            a.findViewById<Flow>(R.id.calendar_flow).referencedIds.forEach { a.findViewById<Chip>(it).isChecked = false }
            assertFalse(a.findViewById<View>(R.id.selection_on_week).isEnabled)
            // Backing out finishes the picker without a result, so ActivityMain starts no preview.
            a.onBackPressedDispatcher.onBackPressed()
        }
        assertNull(preview)
    }

    @Test
    fun callLogCountsByTypeAndThePastWeekReachesTheCallLogPreview() {
        // One millisecond past the start of a day offset by days from today, so the call falls
        // inside that day.
        fun at(days: Int) = startOfDay(addDays(currentCalendar(), days)).timeInMillis + 1
        fun call(type: Int, date: Long, name: String) = mapOf("type" to type, "date" to date, "name" to name, "number" to "555-0100",
            "numbertype" to null, "numberlabel" to null, "duration" to 60L)
        // The types follow CallLog.Calls: 1 incoming, 2 outgoing, 3 missed. Today holds Ann and
        // Bob, yesterday Cy, three days back Di and forty days back Ed. So the past 7 count is 4,
        // and the past 30 count is also 4 because Ed is older.
        put(CallLog.Calls.CONTENT_URI, call(1, at(0), "Ann"), call(1, at(0), "Bob"), call(2, at(-1), "Cy"), call(3, at(-3), "Di"), call(2, at(-40), "Ed"))
        val preview = throughMain("callLogLauncher", CallLogPickerActivity::class.java) { c ->
            val a = c.get()
            val count = { id: Int -> a.findViewById<TextView>(id).text.toString() }
            idleUntil { count(R.id.past7_count) == app.getString(R.string.call_count, "4") }
            assertEquals(listOf("2", "1", "4").map { app.getString(R.string.call_count, it) }, listOf(count(R.id.today_count), count(R.id.yesterday_count), count(R.id.past30_count)))
            a.findViewById<Chip>(R.id.missed_chip).isChecked = false
            // Without missed calls Di drops out, and the past 7 count falls from 4 to 3.
            assertEquals(app.getString(R.string.call_count, "3"), count(R.id.past7_count))
            a.findViewById<View>(R.id.past7_row).performClick()
        }!!
        val calls = (CallLogData.READER.read(preview.data) as CallLogData).calls
        assertEquals(listOf("Ann", "Bob", "Cy"), calls.map { it.name })
        // Cy was stored with type 2, outgoing.
        assertEquals(CallLogData.CallType.OUTGOING, calls[2].type)
    }

    @Test
    fun twoSmsConversationsReachTheMessagesPreview() {
        // Conversations 1 and 2 name recipient ids 1 and 2. The canonical-address rows below turn
        // these ids into numbers, and the contacts rows turn the numbers into names.
        put(Uri.parse("content://mms-sms/conversations"),
            mapOf("_id" to 1L, "date" to 2000L, "snippet" to "Hello", "snippet_cs" to 0, "message_count" to 2, "recipient_ids" to "1"),
            mapOf("_id" to 2L, "date" to 3000L, "snippet" to "Lunch?", "snippet_cs" to 0, "message_count" to 1, "recipient_ids" to "2"))
        for (i in 1..2) put(Uri.parse("content://mms-sms/canonical-address/$i"), mapOf("address" to "555-000$i"))
        put(ContactsContract.Data.CONTENT_URI, *listOf("Ann Lee", "Bob Roe").mapIndexed { i, name ->
            mapOf("display_name" to name, "lookup" to "k$i", "data1" to "555-000${i + 1}", "mimetype" to ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        }.toTypedArray())
        // Sms type 1 is a received message and type 2 a sent one, which the preview shows as Me.
        fun sms(type: Int, address: String, body: String, date: Long) = mapOf("transport_type" to "sms", "type" to type, "address" to address,
            "body" to body, "date" to date, "_id" to date, "msg_box" to null, "sub" to null, "sub_cs" to null)
        put(Uri.parse("content://mms-sms/conversations/1"), sms(1, "555-0001", "Hi", 1000), sms(2, "555-0001", "Hello", 2000))
        put(Uri.parse("content://mms-sms/conversations/2"), sms(1, "555-0002", "Lunch?", 3000))
        val preview = throughMain("messagesLauncher", MessagesPickerActivity::class.java) { c ->
            val list = c.get().findViewById<RecyclerView>(R.id.cards)
            idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
            // Bob's conversation, dated 3000, is listed before Ann's, dated 2000.
            assertEquals(listOf("Bob Roe", "Ann Lee"), (0..1).map { list.item(it).findViewById<TextView>(R.id.title).text.toString() })
            // Tapping each thumb selects its card, and ctx_share is then taken from the open
            // action mode.
            for (p in 0..1) list.item(p).findViewById<View>(R.id.thumb).performClick()
            c.get().actionItem(R.id.ctx_share)
        }!!
        assertEquals(ActivityPreviewMessages::class.java.name, preview.component!!.className)
        // Index 1 is Ann, so the export keeps the list's order.
        val ann = (ConversationList.SERIALIZER.load(preview.data) as ConversationList).conversations[1]
        assertEquals("Ann Lee", ann.companions)
        assertEquals(listOf("Ann Lee: Hi", "Me: Hello"), ann.messages.map { "${it.sender}: ${it.text}" })
    }

    @Test
    fun clipboardTextReachesTheTextPreview() {
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "Hello printer"))
        val preview = throughMain("clipboardLauncher", ClipboardPickerActivity::class.java) { c ->
            c.windowFocusChanged(true)
            val list = c.get().findViewById<RecyclerView>(R.id.list)
            idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
            assertEquals("Hello printer", list.item(0).findViewById<TextView>(R.id.title).text.toString())
            list.item(0).performClick()
        }!!
        // The preview's data is a file uri holding the clip text.
        assertEquals("Hello printer", File(preview.data!!.path!!).readText())
    }

    @Test
    @Config(shadows = [ArchivingWebView::class])
    fun aLoadedWebPageReachesTheHtmlPreview() {
        // Port 0 lets the system pick a free port; the server listens on loopback only.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every path gets the same page, sent with its exact length.
            createContext("/") { ex -> val page = "<h1>Hello web</h1>".toByteArray(); ex.sendResponseHeaders(200, page.size.toLong()); ex.responseBody.use { it.write(page) } }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/"
        val preview = throughMain("webPagesLauncher", WebSitePickerActivity::class.java) { c ->
            val a = c.get()
            a.findViewById<TextInputLayout>(R.id.query_text_input).editText!!.apply { setText(url); onEditorAction(EditorInfo.IME_ACTION_GO) }
            // The activity's WebView is the first child of its container.
            val web = a.findViewById<ViewGroup>(R.id.web_view_container).getChildAt(0) as WebView
            // Robolectric's WebView loads nothing, so the shadow fires the success callbacks the
            // activity waits for.
            Shadow.extract<ShadowWebView>(web).performSuccessfulPageLoadClientCallbacks()
            // Saving goes through ArchivingWebView, which fetches the page again, so the server is
            // stopped only after throughMain returns.
            a.onOptionsItemSelected(RoboMenuItem(R.id.menu_save))
        }!!
        server.stop(0)
        // The preview's title extra is the page url.
        assertEquals(url, preview.getStringExtra("title"))
        assertTrue(File(preview.data!!.path!!).readText().contains("<h1>Hello web</h1>"))
    }
}
