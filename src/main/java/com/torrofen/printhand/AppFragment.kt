/*
 * Gives fragments short access to app-wide objects held by the App instance, looked up again on
 * each property read.
 */
package com.torrofen.printhand

import androidx.fragment.app.Fragment
import com.torrofen.printhand.purchasing.Billing
import h1.Devices
import h1.Services
import j1.Storage
import v1.PrintQueue

abstract class AppFragment(layoutId: Int) : Fragment(layoutId) {
    /**
     * Read only while attached: before that, context is null and the cast to App throws.
     */
    protected val services: Services get() = (context?.applicationContext as App).services
    protected val storage: Storage get() = (context?.applicationContext as App).storage
    protected val printQueue: PrintQueue get() = (context?.applicationContext as App).printQueue
    protected val billing: Billing get() = (context?.applicationContext as App).billing
    protected val devices: Devices get() = (context?.applicationContext as App).devices
}
