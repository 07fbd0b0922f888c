/*
 * Drives the Facebook picker's view model directly, with no Graph API traffic. A sign-in result
 * toggles the login button, and a download of picked photos served from a temporary folder either
 * fails as a whole or finishes the activity with every file. The order of setup steps matters:
 * start resets the view-model factory, writes two photo files, serves the folder through
 * FacebookPhotosStandIn and then initialises the SDK. stop closes the server after each test.
 * Results are read only after await has run the main looper, since the downloads post back to it.
 */
package com.torrofen.printhand

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.facebook.FacebookSdk
import com.hammermill.premium.R
import com.torrofen.printhand.FacebookPickerActivity.FacebookPickerViewModel
import com.torrofen.printhand.FacebookPickerActivity.ItemImage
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.facebook.FacebookPhotosStandIn
import java.io.File

// The Facebook SDK signs in and reaches the Graph API only over HTTPS to its own hosts, so this
// drives the picker with the SDK's results: the login callback and the photos a listing gives.
@RunWith(RobolectricTestRunner::class)
class FacebookPickerActivityTest {
    /**
     * Root of the served photos; only beach.jpg and hill.jpg are written, so any other requested
     * name is absent.
     */
    @get:Rule val files = TemporaryFolder()
    private lateinit var server: FacebookPhotosStandIn

    @Before
    fun start() {
        forgetViewModelFactory()
        files.newFile("beach.jpg").writeBytes(byteArrayOf(1, 2, 3))
        files.newFile("hill.jpg").writeBytes(byteArrayOf(4, 5))
        server = FacebookPhotosStandIn(files.root)
        // Its init provider does this on a device; the SDK's background work (app settings from
        // Facebook's hosts) is not run.
        FacebookSdk.setExecutor {}
        // Runs after the executor is replaced, so the work that initialisation queues goes to the
        // empty lambda.
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() = server.close()

    /**
     * Both URL arguments point at the named file on the server; for "beach.jpg" the fourth
     * argument is "beach".
     */
    private fun photo(name: String) = ItemImage(name, "${server.url}/$name", 0, name.substringBefore('.'), "${server.url}/$name")

    @Test
    fun signInResultSwitchesTheLoginAndPickedPhotosAreDownloadedWholeOrNotAtAll() {
        val activity = Robolectric.buildActivity(FacebookPickerActivity::class.java).setup().get()
        val model = ViewModelProvider(activity)[FacebookPickerViewModel::class.java]
        val login = activity.findViewById<View>(R.id.login_button)
        // The Boolean plays the login callback's outcome: false keeps the login button visible and
        // true hides it.
        model.onSignInResult(false)
        assertEquals(View.VISIBLE, login.visibility)
        model.onSignInResult(true)
        assertEquals(View.GONE, login.visibility)

        // gone.jpg was never written, so one of the two downloads fails. The test waits for
        // loadingState 3 and then checks that no result intent exists, even though beach.jpg
        // downloaded.
        model.downloadImages(listOf(photo("beach.jpg"), photo("gone.jpg")))
        await { model.loadingState.value == 3 }
        assertEquals(null, model.resultIntent)
        // loadingState is set back to 0 by hand before the second, fully available download.
        model.loadingState.value = 0

        model.downloadImages(listOf(photo("beach.jpg"), photo("hill.jpg")))
        await { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // parseResult turns the result intent back into file URIs in pick order, and the second
        // file must hold hill.jpg's bytes 4, 5.
        val uris = FacebookPickerActivity.PickerContract().parseResult(Activity.RESULT_OK, shadowOf(activity).resultIntent)!!
        assertEquals(listOf("beach.jpg", "hill.jpg"), uris.map { it.lastPathSegment })
        assertArrayEquals(byteArrayOf(4, 5), File(uris[1].path!!).readBytes())
    }
}
