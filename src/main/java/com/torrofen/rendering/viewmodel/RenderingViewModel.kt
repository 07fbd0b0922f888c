package com.torrofen.rendering.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.torrofen.printhand.rendering.RendererFactory
import com.torrofen.printhand.rendering.RenderingV2
import com.torrofen.printservice.PageRenderer

/**
 * Lives in an AndroidViewModel, so state here outlives configuration changes of the owning screen.
 */
class RenderingViewModel(application: Application) : AndroidViewModel(application) {

    val pages = MutableLiveData<List<PageRenderer>>()
    // No document yet: the renderer for a source without a file.
    private val renderer: RenderingV2 = RendererFactory.create(null)
}
