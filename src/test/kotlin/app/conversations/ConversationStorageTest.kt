/*
 * Round-trips the app's stored lists (call log, calendar, conversations and contacts) through JSON
 * files in a temporary folder, addressed by file Uris. Each test writes with one type's saver and
 * reads back with its reader. It checks the details most easily lost: order, nulls, images and
 * sort orders absent from the file.
 */
package app.conversations

import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationStorageTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Builds a file Uri under the rule's folder. JUnit deletes that folder after each test, so the
     * same names can be reused across tests.
     */
    private fun uri(name: String) = Uri.fromFile(File(tmp.root, name))

    @Test
    fun callLogSurvivesSaveAndRead() {
        val uri = uri("calls.json")
        CallLogData.save(CallLogData(listOf(
            CallLogData.Call(CallLogData.CallType.MISSED, "", "555", "", 10L, 0L),
            CallLogData.Call(CallLogData.CallType.INCOMING, "Ann", "556", "Mobile", 20L, 65L)
        )), uri)
        val calls = (CallLogData.READER.read(uri) as CallLogData).calls
        assertEquals(listOf(CallLogData.CallType.MISSED, CallLogData.CallType.INCOMING), calls.map { it.type })
        assertEquals("Mobile", calls[1].label)
        assertEquals(65L, calls[1].duration)
        // Reading a file that does not exist gives an empty call log rather than an error.
        assertTrue((CallLogData.READER.read(uri("absent.json")) as CallLogData).calls.isEmpty())
    }

    @Test
    fun calendarKeepsDaysAndAbsentNotes() {
        val uri = uri("calendar.json")
        CalendarData.Writer.write(CalendarData(listOf(
            CalendarData.Day(0L, listOf(CalendarData.Event(-1, null, "Dentist", "Main St", 5L, 9L)))
        )), uri)
        val event = (CalendarData.READER.read(uri) as CalendarData).days.single().events.single()
        // A null note must read back as null, not as an empty string.
        assertNull(event.note)
        assertEquals("Dentist", event.title)
        assertEquals(9L, event.endTime)
    }

    @Test
    fun conversationImagesSurviveBase64() {
        val uri = uri("messages.json")
        // The bitmap is 3 by 2, so a width of 3 after loading shows the image was decoded back
        // from its base64 form.
        val image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        val message = ConversationList.Message("Ann", null, "hi", listOf(image), 7L)
        ConversationList.SERIALIZER.save(ConversationList(ConversationList.SortOrder.values()[0],
            listOf(ConversationList.Conversation("Ann", 7L, listOf(message)))), uri)
        val read = ConversationList.SERIALIZER.load(uri) as ConversationList
        val images = read.conversations.single().messages.single().images
        assertEquals(3, images.single().width)
    }

    @Test
    fun listsStoredWithoutSortKeysReadWithDefaults() {
        val contactsUri = uri("contacts.json")
        // The file is written by hand with no sort key, so each reader must fill in its default
        // sort order.
        File(contactsUri.path!!).writeText("""{"contacts":[{"primary_name":"Ann Lee"}]}""")
        val contacts = ContactList.Companion.load(contactsUri) as ContactList
        assertEquals(listOf("Ann Lee"), contacts.contacts.map { it.primaryName })
        assertEquals(ContactList.SortOrder.FIRST_NAME_ASC, contacts.sortBy)
        val messagesUri = uri("messages.json")
        // Only companions and an empty message list are given, and the sort key is again absent.
        File(messagesUri.path!!).writeText("""{"conversations":[{"companions":"Ann","messages":[]}]}""")
        val conversations = ConversationList.SERIALIZER.load(messagesUri) as ConversationList
        assertEquals(listOf("Ann"), conversations.conversations.map { it.companions })
        assertEquals(ConversationList.SortOrder.DATE_NEWER_FIRST, conversations.sortConversationsBy)
    }
}
