/*
 * Drives the email picker screen end to end under Robolectric against a local GreenMail server
 * that serves IMAP and POP3 on ports chosen at run time. Before each test the server gets one
 * account with two inbox messages, one carrying a PDF, and a Receipts folder holding a third, and
 * an autoconfig entry for the address's domain names the local IMAP port. The helpers type an
 * address, wait for the connection form, fill it in and submit it, then open folders through the
 * view model and wait until no fetch is pending. Each test ends by reading the state or the result
 * Intent the screen finishes with.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.conversations.MessageList
import com.google.android.material.textfield.TextInputLayout
import com.hammermill.premium.R
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.icegreen.greenmail.util.ServerSetupTest
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.FetchState
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.Folder
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.Message
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.ScreenState
import jakarta.activation.DataHandler
import jakarta.mail.Folder as MailFolder
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import org.junit.After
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
import standin.autoconfig.AutoConfigStandIn
import standin.autoconfig.AutoConfigStandIn.Server
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class EmailPickerActivityTest {
    /**
     * A dynamic port for each protocol means the tests read mail.imap.port and mail.pop3.port
     * instead of fixed numbers.
     */
    private val mail = GreenMail(ServerSetup.dynamicPort(arrayOf(ServerSetupTest.IMAP, ServerSetupTest.POP3)))
    /**
     * The attachment body; the download test compares the saved file's bytes with these.
     */
    private val pdf = "%PDF-1.4 invoice".toByteArray()
    private lateinit var autoconfig: AutoConfigStandIn

    /**
     * Builds a multipart message whose first part is two lines of text naming the subject; with an
     * attachment given, a second part carries it as application/pdf named invoice.pdf, and the
     * date becomes the sent date.
     */
    private fun message(subject: String, date: Long, attachment: ByteArray? = null) =
        MimeMessage(Session.getInstance(System.getProperties())).apply {
            setFrom(InternetAddress("Bob Roe <bob@example.com>")); setRecipients(jakarta.mail.Message.RecipientType.TO, "ann@example.com")
            this.subject = subject; sentDate = Date(date)
            val text = MimeBodyPart().apply { setText("Line 1\nof $subject") }
            if (attachment == null) setContent(MimeMultipart(text)) else setContent(MimeMultipart(text, MimeBodyPart().apply {
                dataHandler = DataHandler(ByteArrayDataSource(attachment, "application/pdf")); fileName = "invoice.pdf"
            }))
        }

    @Before
    fun start() {
        forgetViewModelFactory()
        mail.start()
        val user = mail.setUser("ann@example.com", "ann@example.com", "secret")
        user.deliver(message("Invoice March", 2_000_000_000_000, pdf))
        user.deliver(message("Hello", 1_900_000_000_000))
        // The third message goes straight into a new Receipts folder, so search results can be
        // seen to span folders.
        mail.managers.imapHostManager.createMailbox(user, "Receipts").appendMessage(message("Old invoice", 1_000_000_000_000), jakarta.mail.Flags(), Date())
        // One IMAP server at the local port for the domain; the username template is expected to
        // resolve to the typed address, as the first test checks in the username field.
        autoconfig = AutoConfigStandIn(mapOf("example.com" to listOf(Server("imap", "127.0.0.1", mail.imap.port, "plain", "%EMAILADDRESS%"))))
        pointHostsAt(autoconfig.url, "autoconfig.thunderbird.net")
    }

    @After
    fun stop() { mail.stop(); autoconfig.close() }

    /**
     * The !! fails the test at once if a TextInputLayout holds no EditText.
     */
    private fun EmailPickerActivity.field(id: Int) = findViewById<TextInputLayout>(id).editText!!

    private fun EmailPickerActivity.signIn(email: String, submit: Int, vararg fields: Pair<Int, String>) {
        field(R.id.email).setText(email)
        field(R.id.email).onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The connection form appears only after the address is submitted with the keyboard's done
        // action.
        await { viewModel.screenState.value == ScreenState.CONNECTIVITY_INPUT }
        fields.forEach { (id, text) -> field(id).setText(text) }
        findViewById<View>(submit).performClick()
        // Waits for the submit to settle either way: back at the form after a failed sign-in, or
        // on to the folder list.
        await { viewModel.screenState.value != ScreenState.CONNECTIVITY_PROCESSING }
    }

    private fun EmailPickerActivity.open(name: String): List<Any?> {
        // Picks the folder entry by name among the current list items, so the list must already
        // hold that folder.
        viewModel.openSubFolder(listItems.first { it is Folder && it.name == name } as Folder, listView)
        // A null currentFetchId is taken as the end of the folder fetch; the list is read only
        // after it.
        await { viewModel.currentFetchId == null }
        return listItems
    }

    @Test
    fun addressSetsUpImapByAutoconfigAndAFolderIsListedSearchedAndTwoMessagesExported() {
        // setup() carries the activity through create, start and resume, so its views exist before
        // the fields are typed into.
        val controller = Robolectric.buildActivity(EmailPickerActivity::class.java).setup()
        val activity = controller.get()
        activity.field(R.id.email).setText("ann@example.com")
        activity.field(R.id.email).onEditorAction(EditorInfo.IME_ACTION_DONE)
        await { activity.viewModel.screenState.value == ScreenState.CONNECTIVITY_INPUT }
        // The IMAP fields come filled from the autoconfig entry: the address as username, the
        // local host and the server's run-time port.
        assertEquals(listOf("ann@example.com", "127.0.0.1", "${mail.imap.port}"),
            listOf(R.id.imap_username, R.id.imap_host, R.id.imap_port).map { activity.field(it).text.toString() })
        activity.field(R.id.imap_password).setText("secret")
        activity.imapSubmitButton.performClick()
        // Waits for the fetch to end and for the root list to arrive, which holds INBOX and
        // Receipts.
        await { activity.viewModel.currentFetchId == null && activity.listItems.isNotEmpty() }
        assertEquals(listOf("INBOX", "Receipts"), activity.listItems.map { (it as Folder).path })

        val inbox = activity.open("INBOX")
        // The first entry is not a Message and maps to null; the inbox messages follow, the one
        // with the later sent date first.
        assertEquals(listOf(null, "Invoice March", "Hello"), inbox.map { (it as? Message)?.subject })
        // Only the invoice message has an attachment, listed under its file name.
        assertEquals("invoice.pdf", (inbox[1] as Message).attachments.single().title)

        // The query is typed whole (the box keeps focus), then sent
        val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("invoice", false)
        assertTrue(search.actionView!!.hasFocus())
        // The search runs only when ACTION_SEARCH arrives through newIntent, as the search box
        // would send it; setQuery with submit false just fills the box.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "invoice"))
        await { activity.viewModel.currentFetchId == null }
        val found = activity.listItems.map { it as Message }
        // The Receipts message is found beside the inbox one and Hello is left out.
        assertEquals(listOf("Invoice March", "Old invoice"), found.map { it.subject })

        // Exporting finishes the activity with a result, hence the wait on isFinishing.
        activity.viewModel.exportMessages(found)
        await { activity.isFinishing }
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("printhand/email_messages", result.type)
        // The data Uri of the result is read back into the saved messages.
        val saved = (MessageList.Companion.load(result.data) as MessageList).messages
        assertEquals(listOf("Invoice March", "Old invoice"), saved.map { it.subject })
        // The From header is split into its address and display name.
        assertEquals(listOf("bob@example.com", "Bob Roe"), saved[0].from[0].let { listOf(it.email, it.name) })
        // The text part's newline comes back as an HTML line break.
        assertEquals("Line 1<br />of Invoice March", saved[0].text)
        assertEquals(listOf("invoice.pdf"), saved[0].attachments)
    }

    @Test
    fun aFolderThatCannotBeListedShowsTheErrorAndIsNotKeptEmpty() {
        val activity = Robolectric.buildActivity(EmailPickerActivity::class.java).setup().get()
        activity.signIn("ann@example.com", R.id.imap_submit, R.id.imap_password to "secret")
        await { activity.viewModel.currentFetchId == null && activity.listItems.isNotEmpty() }
        // Stopping the server after the folder list has loaded makes the next folder fetch fail.
        mail.stop()
        // After the failure the folder shows only its leading non-message entry.
        assertEquals(listOf<Any?>(null), activity.open("INBOX"))
        assertEquals(FetchState.ERROR, activity.viewModel.fetchState.value)
        // No cache entry is kept for the failed folder, so opening it again fetches anew instead
        // of showing an empty list.
        assertFalse(activity.viewModel.folderMessageCache.containsKey("INBOX"))
    }

    @Test
    fun wrongPop3PasswordShowsTheErrorThenTheFormSignsInAndAnAttachmentIsDownloaded() {
        val activity = Robolectric.buildActivity(EmailPickerActivity::class.java).setup().get()
        // The autoconfig entry names only IMAP, so the POP3 host, port and password are typed; the
        // password is wrong on purpose.
        val pop3 = arrayOf(R.id.pop3_host to "127.0.0.1", R.id.pop3_port to "${mail.pop3.port}", R.id.pop3_password to "wrong")
        activity.signIn("ann@example.com", R.id.pop3_submit, *pop3)
        // A failed sign-in leaves the screen on the form rather than moving on to the folder list.
        assertEquals(ScreenState.CONNECTIVITY_INPUT, activity.viewModel.screenState.value)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.error).visibility)
        // The store's own message is shown.
        assertTrue(activity.findViewById<TextView>(R.id.error_text).text.endsWith("Invalid password"))

        activity.field(R.id.pop3_password).setText("secret")
        activity.pop3SubmitButton.performClick()
        await { activity.viewModel.currentFetchId == null && activity.listItems.isNotEmpty() }
        // POP3 still yields an INBOX entry; the message with an attachment is picked by content
        // rather than by position.
        val message = activity.open("INBOX").first { it is Message && it.attachments.isNotEmpty() } as Message
        activity.viewModel.downloadAttachment(message, message.attachments[0])
        await { activity.isFinishing }
        val result = shadowOf(activity).resultIntent
        // Downloading finishes the activity with the attachment's MIME type as the result type.
        assertEquals("application/pdf", result.type)
        // The file at the result Uri's path holds exactly the delivered bytes.
        assertArrayEquals(pdf, File(result.data!!.path!!).readBytes())
    }
}
