/*
 * Runs the OneDrive picker through sign-in, folder browsing after token expiry, search and a file
 * pick, against OneDriveStandIn serving a folder filled by fillCloudFolder. This redirect carries
 * no state parameter, so the test only checks that login opens a page on login.live.com before
 * sending the code back. A load counts as finished when the load-token LiveData holds null, and
 * item names are read the same way as in the Drive test.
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
import com.torrofen.printhand.OneDrivePickerActivity.AuthState
import com.torrofen.printhand.OneDrivePickerActivity.OneDrivePickerViewModel
import com.torrofen.printhand.OneDrivePickerActivity.ItemFile
import com.torrofen.printhand.OneDrivePickerActivity.ItemFolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.onedrive.OneDriveStandIn

@RunWith(RobolectricTestRunner::class)
class OneDrivePickerActivityTest {
    @get:Rule val files = TemporaryFolder()
    private lateinit var server: OneDriveStandIn

    @Before
    fun start() {
        forgetViewModelFactory()
        files.fillCloudFolder()
        server = OneDriveStandIn(files.root)
        pointHostsAt(server.url, "login.live.com", "api.onedrive.com")
    }

    @After
    fun stop() = server.close()

    private fun OneDrivePickerViewModel.awaitNames(): List<String?> {
        await { getLoadTokenLiveData().value == null }
        return itemsLiveData.value!!.map { (it as? ItemFolder)?.name ?: (it as? ItemFile)?.name }
    }

    @Test
    fun wrongCodeLeavesTheLoginThenSignedInItListsSearchesAndReturnsTheDownloadedFile() {
        val controller = Robolectric.buildActivity(OneDrivePickerActivity::class.java).setup()
        val activity = controller.get()
        val model = ViewModelProvider(activity)[OneDrivePickerViewModel::class.java]
        val login = activity.findViewById<View>(R.id.loginButton)
        fun redirect(code: String) {
            login.performClick()
            // The started intent's host shows where the sign-in page is opened.
            assertEquals("login.live.com", shadowOf(activity).nextStartedActivity.data!!.host)
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.hammermill.premium://auth-one-drive?code=$code")))
            // Returns once the auth state leaves IN_PROCESSING, after either code.
            await { model.getAuthStateLiveData().value != AuthState.IN_PROCESSING }
        }
        redirect("wrong")
        assertEquals(View.VISIBLE, login.visibility)
        redirect(server.authorizationCode)
        assertEquals(View.GONE, login.visibility)
        // The signed-in root lists the folder's content directly, with no fixed entries before it.
        assertEquals(listOf("Trips", "photo.jpg", "Report.pdf"), model.awaitNames())

        val list = activity.findViewById<RecyclerView>(R.id.listView)
        // The token expires before the first folder is opened, so pushFolder must work through a
        // refresh.
        server.expireAccessToken()
        model.pushFolder(model.itemsLiveData.value!![0] as ItemFolder, list)
        // As with Drive, a pushed folder's listing starts with an item that is neither folder nor
        // file.
        assertEquals(listOf(null, "plan.txt"), model.awaitNames())
        model.navigateBack(list)

        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "p"))
        assertEquals(listOf("photo.jpg", "plan.txt", "Report.pdf"), model.awaitNames())

        // Index 2 of the search results is Report.pdf; unlike Drive, no local file is read back.
        model.openFile(model.itemsLiveData.value!![2] as ItemFile)
        await { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = OneDrivePickerActivity.PickerContract().parseResult(Activity.RESULT_OK, shadowOf(activity).resultIntent)!!
        // The picked file comes back as its download URL.
        assertEquals(listOf("application/pdf", "${server.url}/content/Report.pdf"), listOf(result.mimeType, result.uri.toString()))
    }
}
