package com.torrofen.rendering.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.l
import com.torrofen.printhand.rendering.Page

/**
 * Lives in an AndroidViewModel, so state here outlives configuration changes of the owning screen.
 */
class RenderingViewModel(application: Application) : AndroidViewModel(application) {

    val pages = l<List<Page>>()
    private val renderer = Renderer()
}
