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
import com.torrofen.printhand.DropboxPickerActivity.AuthState
import com.torrofen.printhand.DropboxPickerActivity.ItemFile
import com.torrofen.printhand.DropboxPickerActivity.ItemFolder
import com.torrofen.printhand.DropboxPickerActivity.PickerViewModel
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
import standin.dropbox.DropboxStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DropboxPickerActivityTest {
    @get:Rule val files = TemporaryFolder()
    private lateinit var server: DropboxStandIn

    @Before
    fun start() {
        forgetViewModelFactory()
        files.fillCloudFolder()
        server = DropboxStandIn(files.root)
        pointHostsAt(server.url, "api.dropboxapi.com", "content.dropboxapi.com")
    }

    @After
    fun stop() = server.close()

    /**
     * Waits until no request is pending, then names each item; an item that is neither folder nor
     * file maps to null.
     */
    private fun PickerViewModel.awaitNames(): List<String?> {
        await { requestIdLiveData.value == null }
        return itemsLiveData.value!!.map { (it as? ItemFolder)?.name ?: (it as? ItemFile)?.name }
    }

    @Test
    fun wrongCodeLeavesTheLoginThenSignedInItListsSearchesAndReturnsTheDownloadedFile() {
        val controller = Robolectric.buildActivity(DropboxPickerActivity::class.java).setup()
        val activity = controller.get()
        val model = ViewModelProvider(activity)[PickerViewModel::class.java]
        val login = activity.findViewById<View>(R.id.login_button)
        fun redirect(code: String) {
            login.performClick()
            assertEquals("www.dropbox.com", shadowOf(activity).nextStartedActivity.data!!.host)
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.hammermill.premium.dropbox://auth-dropbox?code=$code")))
            await { model.authStateLiveData.value != AuthState.IN_PROCESSING }
        }
        redirect("wrong")
        // The wrong code leaves the login button showing.
        assertEquals(View.VISIBLE, login.visibility)
        redirect(server.authorizationCode)
        assertEquals(View.GONE, login.visibility)
        assertEquals(listOf("Trips", "photo.jpg", "Report.pdf"), model.awaitNames())

        val list = activity.findViewById<RecyclerView>(R.id.list_view)
        model.loadFolderInto(model.itemsLiveData.value!![0] as ItemFolder, list)
        // Inside Trips the list starts with an item that is neither folder nor file, followed by
        // plan.txt.
        assertEquals(listOf(null, "plan.txt"), model.awaitNames())
        model.navigateBack(list)

        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "p"))
        val found = model.awaitNames()
        // Every name in the tree contains a p, so the search finds all four, including plan.txt
        // from inside Trips.
        assertEquals(listOf("Trips", "photo.jpg", "plan.txt", "Report.pdf"), found)

        // Index 3 of the search result is Report.pdf.
        model.downloadFile(model.itemsLiveData.value!![3] as ItemFile)
        await { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = DropboxPickerActivity.PickerContract().parseResult(Activity.RESULT_OK, shadowOf(activity).resultIntent)!!
        assertEquals("application/pdf", result.mimeType)
        assertArrayEquals(reportPdf, File(result.uri.path!!).readBytes())
    }
}
