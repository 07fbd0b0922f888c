/*
 * Walks the Google Drive picker through one flow against GoogleDriveStandIn. The flow is a
 * rejected and then an accepted OAuth redirect, browsing two folders with the access token expired
 * in between, a search, and a download that finishes the activity. @Before resets the view-model
 * factory, fills the folder, starts the server on it and hands the API and OAuth hosts to
 * pointHostsAt, in that order, because the server is built from the filled folder. The view model
 * comes from the activity's own provider, so the test drives the instance the activity observes.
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
import com.torrofen.printhand.GoogleDrivePickerActivity.ItemFile
import com.torrofen.printhand.GoogleDrivePickerActivity.ItemFolder
import com.torrofen.printhand.GoogleDrivePickerActivity.PickerViewModel
import com.torrofen.printhand.GoogleDrivePickerActivity.SignInState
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
import standin.googledrive.GoogleDriveStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GoogleDrivePickerActivityTest {
    @get:Rule val files = TemporaryFolder()
    private lateinit var server: GoogleDriveStandIn

    @Before
    fun start() {
        forgetViewModelFactory()
        files.fillCloudFolder()
        server = GoogleDriveStandIn(files.root)
        pointHostsAt(server.url, "www.googleapis.com", "oauth2.googleapis.com")
    }

    @After
    fun stop() = server.close()

    /**
     * A load is over when requestId is null. Folders and files both map to their name, and any
     * other item maps to null.
     */
    private fun PickerViewModel.awaitNames(): List<String?> {
        await { requestId.value == null }
        return items.value!!.map { (it as? ItemFolder)?.name ?: (it as? ItemFile)?.name }
    }

    @Test
    fun wrongCodeLeavesTheLoginThenSignedInItListsSearchesAndReturnsTheDownloadedFile() {
        val controller = Robolectric.buildActivity(GoogleDrivePickerActivity::class.java).setup()
        val activity = controller.get()
        val model = ViewModelProvider(activity)[PickerViewModel::class.java]
        val login = activity.findViewById<View>(R.id.login_button)
        fun redirect(code: String) {
            login.performClick()
            val state = shadowOf(activity).nextStartedActivity.data!!.getQueryParameter("state")
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.hammermill.premium:///google_drive?code=$code&state=$state")))
            // Returns once the sign-in state leaves IN_PROCESSING, whether the code was accepted
            // or not.
            await { model.signInState.value != SignInState.IN_PROCESSING }
        }
        redirect("wrong")
        assertEquals(View.VISIBLE, login.visibility)
        redirect(server.authorizationCode)
        assertEquals(View.GONE, login.visibility)
        // The signed-in root shows two entries, My Drive first.
        assertEquals(listOf("My Drive", "Shared with me"), model.awaitNames())

        val list = activity.findViewById<RecyclerView>(R.id.list_view)
        model.openFolder(model.items.value!![0] as ItemFolder, list)
        // A folder's listing begins with an item that is neither folder nor file, hence the
        // leading null.
        assertEquals(listOf(null, "Trips", "photo.jpg", "Report.pdf"), model.awaitNames())
        // The next folder open must still succeed after the server invalidates the access token.
        server.expireAccessToken()
        model.openFolder(model.items.value!![1] as ItemFolder, list)
        assertEquals(listOf(null, "plan.txt"), model.awaitNames())
        model.navigateBack(list)

        // The search intent goes to the running activity. Its results list matches for "p" from
        // different folders, with no null entry.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "p"))
        assertEquals(listOf("photo.jpg", "plan.txt", "Report.pdf"), model.awaitNames())

        // Index 2 of the search results is Report.pdf; the contract returns its type and a local
        // file whose bytes equal reportPdf.
        model.download(model.items.value!![2] as ItemFile)
        await { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = GoogleDrivePickerActivity.GoogleDrivePickerContract().parseResult(Activity.RESULT_OK, shadowOf(activity).resultIntent)!!
        assertEquals("application/pdf", result.mimeType)
        assertArrayEquals(reportPdf, File(result.uri.path!!).readBytes())
    }
}
