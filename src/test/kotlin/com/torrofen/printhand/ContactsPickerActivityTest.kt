/*
 * Tests the contacts picker against a fake provider registered under the contacts authority. setUp
 * installs the provider and grants READ_CONTACTS. open builds the activity, idles the main looper
 * until the list has rows, then lays the list out so view holders exist. One test checks both
 * contacts, prints and reads the result file back through ContactList. The other prints with
 * nothing checked and expects no result.
 */
package com.torrofen.printhand

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.conversations.ContactList
import com.hammermill.premium.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class ContactsPickerActivityTest {

    /** Two contacts with a phone each, answered the way the contacts provider does. */
    class ContactsProvider : ContentProvider() {
        /**
         * The ids serve both as contact ids and as the tail of each phone number, so contact 2 has
         * phone 555-0002.
         */
        private val names = mapOf(1L to "Ann Lee", 2L to "Bob Roe")
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val cursor = MatrixCursor(projection)
            // Selection args, when present, are read as contact ids, so a query for one contact's
            // data gets one phone row. With no args every contact is returned, and a non-numeric
            // arg throws NumberFormatException.
            val ids = args?.map { it.toLong() } ?: names.keys.toList()
            for (id in ids) {
                // A uri whose first path segment is "data" gets a mobile phone row; any other path
                // gets an id and name row.
                val values = if (uri.pathSegments.first() == "data") mapOf(
                    ContactsContract.Data.MIMETYPE to CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.Data.DATA1 to "555-000$id",
                    ContactsContract.Data.DATA2 to CommonDataKinds.Phone.TYPE_MOBILE
                ) else mapOf(ContactsContract.Contacts._ID to id, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY to names[id],
                    ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE to names[id])
                // Each row follows the order of the requested projection, with null for any column
                // the map lacks.
                cursor.addRow(projection!!.map { values[it] })
            }
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        Robolectric.buildContentProvider(ContactsProvider::class.java)
            .create(ProviderInfo().apply { authority = ContactsContract.AUTHORITY })
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    /**
     * Idles at most 200 rounds with 10 ms sleeps between them, and returns without failing if done
     * never holds.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(200) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    private fun open(): ActivityController<ContactsPickerActivity> {
        val controller = Robolectric.buildActivity(ContactsPickerActivity::class.java).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.list)
        idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // Without a measure and layout the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return controller
    }

    @Test
    fun checkedContactsReachTheResultFile() {
        val activity = open().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        assertEquals(2, list.adapter!!.itemCount)
        // The rows are clicked in reverse order, yet the assertions below still expect Ann before
        // Bob.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_print))
        idleUntil { activity.isFinishing }
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val contacts = (ContactList.Companion.load(result.resultIntent.data) as ContactList).contacts
        assertEquals(listOf("Ann Lee", "Bob Roe"), contacts.map { it.primaryName })
        // contacts[1] is Bob, id 2, whose one phone row reads 555-000 followed by 2.
        assertEquals("555-0002", contacts[1].infoSections.single().items.single().value)
    }

    @Test
    fun nothingCheckedReturnsNothing() {
        val activity = open().get()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_print))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).resultIntent)
        // The contract also maps a cancelled result with no intent to null.
        assertEquals(null, ContactsPickerActivity.PickContactContract().parseResult(Activity.RESULT_CANCELED, null))
    }
}
