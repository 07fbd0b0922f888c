/*
 * Launches the app the way the launcher would and checks the first-run terms dialog and the main
 * screen's tiles. launch resolves the launcher activity from the manifest, builds it, answers the
 * terms dialog with the given button and drains the looper, so each test begins on the screen that
 * answer leads to. Declining must finish the activity; accepting must show tiles that each start
 * their picker, and must be remembered across launches. A picker's result then decides which
 * preview opens, by the result's data type.
 */
package com.torrofen.printhand.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.hammermill.premium.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ActivityMainTest {

    /** Starts the manifest's launcher activity and answers the terms dialog with the given button. */
    private fun launch(button: Int): Activity {
        // The launch intent comes from the package manager, so the test follows whichever activity
        // the manifest declares as the launcher.
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        // The latest alert dialog must be the terms dialog; if none was shown,
        // getLatestAlertDialog returns null and this line throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun Activity.tiles() = findViewById<ViewGroup>(R.id.menu).children.toList()

    @Test
    fun decliningTheTermsFinishesTheApp() {
        assertTrue(launch(DialogInterface.BUTTON_NEGATIVE).isFinishing)
    }

    @Test
    fun acceptedTermsShowTheTilesAndEachTileOpensItsPicker() {
        val activity = launch(DialogInterface.BUTTON_POSITIVE)
        assertFalse(activity.isFinishing)
        // A view tagged scan is added because no scan tile is shown. Every click goes through the
        // first tile's listener with a different view, so the expected list holds only if that one
        // listener picks its target from the tag of the view it is handed.
        val opened = (activity.tiles() + View(activity).apply { tag = "scan" }).map { tile ->
            shadowOf(activity.tiles()[0]).onClickListener.onClick(tile)
            val started = shadowOf(activity).nextStartedActivity
            // An explicit intent is named by its component's short class name, and an implicit
            // one, such as the chooser or the image picker, by its action.
            tile.tag to (started.component?.shortClassName ?: started.action)
        }
        assertEquals(listOf(
            "files" to Intent.ACTION_CHOOSER, "gallery" to "android.provider.action.PICK_IMAGES",
            "web_pages" to "com.torrofen.printhand.WebSitePickerActivity", "google_docs" to "com.torrofen.printhand.GoogleDrivePickerActivity",
            "gmail" to "com.torrofen.printhand.GmailPickerActivity", "emails" to "com.torrofen.printhand.EmailPickerActivity",
            "contacts" to "com.torrofen.printhand.ContactsPickerActivity", "calendar" to "com.torrofen.printhand.CalendarPickerActivity",
            "facebook" to "com.torrofen.printhand.FacebookPickerActivity", "box" to "com.torrofen.printhand.BoxPickerActivity",
            "dropbox" to "com.torrofen.printhand.DropboxPickerActivity", "skydrive" to "com.torrofen.printhand.OneDrivePickerActivity",
            "clipboard" to "com.torrofen.printhand.ClipboardPickerActivity", "scan" to "com.torrofen.printhand.ScanActivity"
        ), opened)
        // The answer is kept: the next start asks no more.
        ShadowAlertDialog.reset()
        // After the dialog shadows are reset, a fresh launch must show no dialog at all, so the
        // latest alert dialog stays null.
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(ActivityMain::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun pickerResultsOpenTheirPreviews() {
        val activity = launch(DialogInterface.BUTTON_POSITIVE)
        val tiles = activity.tiles().associateBy { it.tag }
        val data = Uri.parse("content://picked/1")
        // Clicks the tile, returns RESULT_OK with the given intent as the result of the picker it
        // started, and gives back the class of the activity started next.
        fun pick(tag: String, result: Intent): String {
            tiles[tag]!!.performClick()
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, result)
            return shadowOf(activity).nextStartedActivity.component!!.className
        }
        assertEquals("com.torrofen.printhand.ui.ActivityPreviewContacts", pick("contacts", Intent().setData(data)))
        // Both calls use the gmail tile, so the preview is chosen by the result's MIME type:
        // printhand/gmail_messages opens the Gmail preview and image/png the image preview.
        assertEquals("com.torrofen.printhand.ui.ActivityPreviewGmail", pick("gmail", Intent().setDataAndType(data, "printhand/gmail_messages")))
        assertEquals("com.torrofen.printhand.ui.ActivityPreviewImages", pick("gmail", Intent().setDataAndType(data, "image/png")))
    }
}
