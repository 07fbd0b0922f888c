/*
 * Runs BoxPickerActivity against a BoxStandIn server that serves a temporary folder, through
 * sign-in, browsing, search and picking a file. Each step starts requests through the activity's
 * BoxPickerViewModel. Because these complete asynchronously, the test waits on the model's
 * LiveData before checking anything. The picked file is then read through the activity's own
 * PickerContract.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.hammermill.premium.R
import com.torrofen.printhand.BoxPickerActivity.AuthState
import com.torrofen.printhand.BoxPickerActivity.BoxPickerViewModel
import com.torrofen.printhand.BoxPickerActivity.ItemFile
import com.torrofen.printhand.BoxPickerActivity.ItemFolder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.box.BoxStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BoxPickerActivityTest {
    @get:Rule val files = TemporaryFolder()
    private lateinit var server: BoxStandIn

    /**
     * The folder is filled before the server is created on it, and hosts can only be pointed at
     * the server URL once the server exists.
     */
    @Before
    fun start() {
        forgetViewModelFactory()
        files.fillCloudFolder()
        server = BoxStandIn(files.root)
        pointHostsAt(server.url, "www.box.com", "api.box.com")
    }

    @After
    fun stop() = server.close()

    private fun BoxPickerViewModel.awaitNames(): List<String?> {
        await { pendingRequestId.value == null }
        // An entry that is neither a folder nor a file maps to null; inside a subfolder, the first
        // entry is one of these.
        return items.value!!.map { (it as? ItemFolder)?.name ?: (it as? ItemFile)?.name }
    }

    @Test
    fun wrongCodeLeavesTheLoginThenSignedInItListsSearchesAndReturnsTheDownloadedFile() {
        val controller = Robolectric.buildActivity(BoxPickerActivity::class.java).setup()
        val activity = controller.get()
        val model = ViewModelProvider(activity)[BoxPickerViewModel::class.java]
        val login = activity.findViewById<View>(R.id.connect_box)
        fun redirect(code: String) {
            login.performClick()
            val started = shadowOf(activity).nextStartedActivity.data!!
            assertEquals("www.box.com", started.host)
            // The redirect must carry back the same state the sign-in request was sent with.
            val state = started.getQueryParameter("state")
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.hammermill.premium.box://auth-box?code=$code&state=$state")))
            // The wait ends once authentication has left IN_PROCESSING, whether it succeeded or
            // not.
            await { model.authState.value != AuthState.IN_PROCESSING }
        }
        redirect("wrong")
        assertEquals(View.VISIBLE, login.visibility)
        redirect(server.authorizationCode)
        assertEquals(View.GONE, login.visibility)
        assertEquals(listOf("Trips", "photo.jpg", "Report.pdf"), model.awaitNames())

        val list = activity.findViewById<RecyclerView>(R.id.list_view)
        // The next listing is made with an expired token and must still succeed.
        server.expireAccessToken()
        model.pushFolder(model.items.value!![0] as ItemFolder, list)
        assertEquals(listOf(null, "plan.txt"), model.awaitNames())
        model.restoreScrollState(list)

        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "p"))
        // A search for "p" lists matches from the subfolder as well as from the top level.
        assertEquals(listOf("photo.jpg", "plan.txt", "Report.pdf"), model.awaitNames())

        // Index 2 is Report.pdf in the search results just listed.
        model.openFile(model.items.value!![2] as ItemFile)
        await { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = BoxPickerActivity.PickerContract().parseResult(Activity.RESULT_OK, shadowOf(activity).resultIntent)!!
        assertEquals("application/pdf", result.mimeType)
        // The result Uri is a file path, and its bytes must equal reportPdf.
        assertArrayEquals(reportPdf, File(result.uri.path!!).readBytes())
    }
}
