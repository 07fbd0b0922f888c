/*
 * Exercises the Gmail picker against GmailApiStandIn, which holds five labels and 24 messages.
 * Twenty-three are one-message threads t0 to t22; the last is a reply in t22 whose HTML refers to
 * an inline image attachment by cid. Tests either sign in through the activity's OAuth redirect,
 * or commit the server's tokens to cloud preferences and build GmailViewModel themselves. @Before
 * resets the view-model factory and hands the Google host names with the server URL to
 * pointHostsAt; @After closes the server. Lists, loading flags and states are polled with await,
 * because results arrive on the main looper.
 */
package com.torrofen.printhand

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.ViewModelProvider
import app.conversations.SenderMessageList
import app.util2.PreferencesKt
import com.hammermill.premium.R
import com.torrofen.printhand.GmailPickerActivity.AuthState
import com.torrofen.printhand.GmailPickerActivity.GmailViewModel
import com.torrofen.printhand.GmailPickerActivity.LabelItem
import com.torrofen.printhand.GmailPickerActivity.MessageItem
import com.torrofen.printhand.GmailPickerActivity.ThreadItem
import com.torrofen.printhand.GmailPickerActivity.ViewState
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.gmail.GmailApiStandIn
import standin.gmail.GmailApiStandIn.Attachment
import standin.gmail.GmailApiStandIn.Mail
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GmailPickerActivityTest {
    /**
     * Attachment bytes; the last test expects their base64 form inside the saved reply's HTML.
     */
    private val png = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
    /**
     * Threads t0 to t22 are dated 1000 ms apart. The extra reply, dated 50 000, joins thread t22,
     * so that thread has two messages and is the newest.
     */
    private val server = GmailApiStandIn(
        linkedMapOf("Label_1" to "Receipts", "SPAM" to "SPAM", "CHAT" to "CHAT", "SENT" to "SENT", "INBOX" to "INBOX"),
        List(23) { Mail("t$it", listOf("INBOX"), 1000L * it, "Ann <ann@example.com>", "me@example.com", "Subject $it", "<p>Body $it</p>") } +
            Mail("t22", listOf("INBOX"), 50_000, "Bob Roe <bob@example.com>", "Ann <ann@example.com>, c@example.com",
                "Re: Subject 22", "<p>Logo <img src=\"cid:logo1\"></p>",
                listOf(Attachment("logo.png", "image/png", "logo1", png)))
    )

    /**
     * Tokens come straight from the server and are written with commit, which writes
     * synchronously. They are therefore stored before GmailViewModel is created, and the model
     * starts signed in without a redirect.
     */
    private fun viewModel(): GmailViewModel {
        val (access, refresh) = server.signIn()
        val app = RuntimeEnvironment.getApplication()
        PreferencesKt.getCloudPreferences(app).edit()
            .putString("gmail_access_token", access)
            .putString("gmail_refresh_token", refresh)
            .commit()
        return GmailViewModel(app)
    }

    // Runs the main looper until the condition holds.
    private fun GmailViewModel.awaitItems(): List<Any?> {
        // If the 10 s pass first, the current list is still returned, and the caller's assertions
        // report the mismatch.
        await { loadingLive.value == false && itemsLive.value!!.isNotEmpty() }
        return itemsLive.value!!
    }

    @Before
    fun pointGoogleHostsAtTheStandIn() {
        // Robolectric makes an Application per test; AndroidViewModelFactory would keep the first.
        forgetViewModelFactory()
        // Done before any activity or view model exists in the test.
        pointHostsAt(server.url, "gmail.googleapis.com", "oauth2.googleapis.com")
    }

    @After
    fun stop() = server.close()

    @Test
    fun signInRedirectWithAWrongCodeShowsTheLoginAgainAndTheRightCodeListsLabels() {
        val controller = Robolectric.buildActivity(GmailPickerActivity::class.java).setup()
        val activity = controller.get()
        val login = activity.findViewById<View>(R.id.login_button)
        // Clicks login, copies the state parameter from the started authorization intent into the
        // redirect, and waits until the auth state leaves PROCESSING. Only the code differs
        // between the two calls.
        fun redirect(code: String) {
            login.performClick()
            val state = shadowOf(activity).nextStartedActivity.data!!.getQueryParameter("state")
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.hammermill.premium://auth-gmail?code=$code&state=$state")))
            await { activity.viewModelOf().authStateLive.value != AuthState.PROCESSING }
        }
        // A code the server rejects leaves the login button shown; the right code hides it and the
        // five labels load with INBOX first.
        redirect("wrong")
        assertEquals(View.VISIBLE, login.visibility)
        redirect(server.authorizationCode)
        assertEquals(View.GONE, login.visibility)
        await { activity.itemsOf().size == 5 }
        assertEquals("INBOX", (activity.itemsOf()[0] as LabelItem).name)
    }

    @Test
    fun listsLabelsInGmailOrderAndPagesThreadsOfALabel() {
        val model = viewModel()
        val labels = model.awaitItems().map { (it as LabelItem).name }
        // The expected order differs from the server's insertion order: ALL appears, CHAT does
        // not, and the user label Receipts comes last.
        assertEquals(listOf("INBOX", "SENT", "ALL", "SPAM", "Receipts"), labels)

        model.openLabel(model.itemsLive.value!![0] as LabelItem)
        val firstPage = model.awaitItems().map { it as ThreadItem }
        // The first page holds 20 of 23 threads. t22 leads because its reply is newest; it shows
        // the first message's subject and sender display name, with count 2.
        assertEquals(20, firstPage.size)
        assertEquals(listOf("t22", "Subject 22", "Ann", 2), firstPage[0].let { listOf(it.id, it.subject, it.from, it.count) })
        // Loading the next page appends the last three threads, giving t22 down to t0.
        model.loadLabelMessages()
        await { model.itemsLive.value!!.size == 23 }
        assertEquals((22 downTo 0).map { "t$it" }, model.itemsLive.value!!.map { (it as ThreadItem).id })
    }

    @Test
    fun pickedAttachmentIsDownloadedWithItsType() {
        val model = viewModel()
        // The search for "logo" returns only the reply, as message m23.
        model.search("logo")
        val found = model.awaitItems().map { it as MessageItem }
        assertEquals(listOf("m23"), found.map { it.id })

        model.downloadAttachment(found[0], found[0].attachments[0])
        await { model.viewStateLive.value == ViewState.DONE }
        // The result's type and file content come from the attachment's declared type and bytes.
        assertEquals("image/png", model.resultIntent!!.type)
        assertArrayEquals(png, File(model.resultIntent!!.data!!.path!!).readBytes())
    }

    @Test
    fun pickerReturnsSelectedThreadMessagesWithInlineImagesAfterATokenRefresh() {
        // Called only to store tokens; the returned model is discarded and the activity obtains
        // its own.
        viewModel()
        val activity = Robolectric.buildActivity(GmailPickerActivity::class.java).setup().get()
        val list = activity.listViewOf()
        // findViewHolderForAdapterPosition finds only laid-out rows, so the list is measured and
        // laid out before each click. The helper first waits for enough items and no loading, and
        // afterwards for the given outcome.
        fun click(position: Int, until: () -> Boolean) {
            await { activity.itemsOf().size > position && activity.viewModelOf().loadingLive.value == false }
            list.measure(0, 0); list.layout(0, 0, 1000, 4000)
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            await(until)
        }
        // Row 0 is INBOX; clicking it replaces the labels with threads.
        click(0) { activity.itemsOf().firstOrNull() is ThreadItem }
        // The access token is invalidated before thread t22 is opened, so that load must recover
        // through the stored refresh token.
        server.expireAccessToken()
        click(0) { activity.itemsOf().size == 2 }
        // Selection keys are message ids; selecting both starts an action mode titled with the
        // count.
        activity.selectionTrackerOf().setItemsSelected(listOf("m22", "m23"), true)
        // mActionMode is a private field of the AppCompat delegate, read by reflection to reach
        // the mode's title and menu.
        val mode = activity.delegate.javaClass.getDeclaredField("mActionMode")
            .apply { isAccessible = true }.get(activity.delegate) as ActionMode
        assertEquals("2 selected", mode.title)
        mode.menu.performIdentifierAction(R.id.action_pick, 0)
        await { activity.isFinishing }
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The data URI points at a saved SenderMessageList, which is loaded back to check message
        // order, parsed addresses and inline images.
        assertEquals("printhand/gmail_messages", result.resultIntent.type)
        val saved = SenderMessageList.Companion.load(result.resultIntent.data) as SenderMessageList
        // Oldest first: the original, dated 22 000, precedes the reply, dated 50 000.
        assertEquals(listOf("Subject 22", "Re: Subject 22"), saved.messages.map { it.subject })
        val reply = saved.messages[1]
        assertEquals(listOf("bob@example.com", "Bob Roe"), listOf(reply.from.email, reply.from.name))
        assertEquals(listOf("ann@example.com", "c@example.com"), reply.to.map { it.email })
        assertEquals(listOf("logo.png"), reply.attachments)
        // The cid reference is replaced by a data URI carrying the attachment's base64 bytes, and
        // no cid: is left.
        assertTrue(reply.text.contains("src=\"data:image/png;base64,iVBORwECAw==\""))
        assertFalse(reply.text.contains("cid:"))
    }
}
