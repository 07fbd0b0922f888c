/*
 * Shows the driver carried in the starting intent and, when the intent also has "is_pick" set, a
 * button that returns that driver as the activity result. DriverContract sets that flag and reads
 * the result back with getDriverFromIntent. start() leaves the flag out, so a screen opened that
 * way only shows the driver.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import app.render.RenderSource
import com.hammermill.premium.R
import com.torrofen.printhand.DriversActivity.Companion.getDriverFromIntent
import com.torrofen.printhand.DriversActivity.Companion.putDriverExtras

/**
 * Shows one driver (its name and id). Started through DriverContract it also offers to use the
 * driver, which is handed back to the caller.
 */
class DriverActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver)
        setToolbar(findViewById<Toolbar>(R.id.toolbar))
        val driver = getDriverFromIntent(intent)
        // With no driver in the intent there is nothing to show, so the screen closes before any
        // view is filled.
        if (driver == null) {
            finish()
            return
        }
        title = driver.name
        findViewById<TextView>(R.id.driver_name).text = driver.name
        findViewById<TextView>(R.id.driver_id).text = driver.id
        val useButton = findViewById<View>(R.id.use_button)
        useButton.visibility = if (intent.getBooleanExtra("is_pick", false)) View.VISIBLE else View.GONE
        useButton.setOnClickListener {
            // The result carries the same driver extras that DriverContract.parseResult reads
            // back.
            setResult(RESULT_OK, Intent().putDriverExtras(driver))
            finish()
        }
    }

    class DriverContract : ActivityResultContract<RenderSource, RenderSource?>() {
        override fun createIntent(context: Context, input: RenderSource): Intent =
            Intent(context, DriverActivity::class.java).putDriverExtras(input).putExtra("is_pick", true)

        /**
         * Any intent without driver extras, including a missing intent, gives null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): RenderSource? = getDriverFromIntent(intent)
    }

    companion object {
        @JvmStatic
        fun start(context: Context, driver: RenderSource) {
            context.startActivity(Intent(context, DriverActivity::class.java).putDriverExtras(driver))
        }
    }
}
