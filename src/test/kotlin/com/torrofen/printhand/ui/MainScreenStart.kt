/*
 * Starts the app the way a user would, through the launcher intent the manifest declares, then
 * accepts the first alert and draws the whole window into a bitmap under native graphics. The PNG
 * is written to disk for inspection. The assertions then require every child of the menu layout to
 * cover more than two distinct colours in that bitmap, so a tile drawn blank or as a flat fill
 * fails.
 */
package com.torrofen.printhand.ui

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import androidx.core.view.children
import com.hammermill.premium.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/**
 * Starts the program: launches the app through the manifest's launcher intent, accepts the terms
 * and writes the main screen to target/main-screen.png (`mvn -B -o test -Dtest=MainScreenStart`).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp")
class MainScreenStart {

    @Test
    fun mainScreenShowsTheTiles() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        // The positive button of the latest alert is taken as accepting the terms; idling then
        // runs what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val tiles = activity.findViewById<ViewGroup>(R.id.menu).children.toList()
        assertTrue(tiles.size > 1)
        for (tile in tiles) {
            val at = IntArray(2).also { tile.getLocationInWindow(it) }
            // Coordinates from getLocationInWindow index straight into the decor bitmap, because
            // that bitmap starts at the window origin.
            val colours = (0 until tile.width).flatMap { x -> (0 until tile.height).map { y -> bitmap.getPixel(at[0] + x, at[1] + y) } }.toSet()
            assertTrue("tile ${tile.tag} is drawn", colours.size > 2)
        }
    }
}
