/*
 * Returns the ViewModel stored under a key in a ViewModelStore if it has the requested class;
 * otherwise it creates one through the factory and stores it. By default the key comes from
 * g_2.a.c applied to the class.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import kotlin.reflect.KClass
import viewmodel.a_2
import viewmodel.b_2
import viewmodel.e_2
import o0.g_2

class ViewModelResolver(
    private val store: ViewModelStore,
    private val factory: ViewModelProvider.Factory,
    private val extras: a_2,
) {
    fun <T : ViewModel> getViewModel(
        modelClass: KClass<T>,
        key: String = g_2.a.c(modelClass),
    ): T {
        // An entry of another class under the same key does not match, so it is replaced by a new
        // instance below.
        val viewModel = store.get(key)
        if (modelClass.isInstance(viewModel)) {
            val factory = factory
            // On a match, an OnRequeryFactory is told about the existing instance before it is
            // returned.
            if (factory is ViewModelProvider.OnRequeryFactory) {
                factory.onRequery(viewModel!!)
            }

            return viewModel as T
        }
        // A new b_2 built from extras also gets the key under g_2.a_2.a, and then e_2.a creates
        // the instance with factory.
        val mutableCreationExtras = b_2(extras)
        mutableCreationExtras.c(g_2.a_2.a, key)
        val viewModel1 = e_2.a(
            factory, modelClass, mutableCreationExtras
        )
        // The new instance replaces whatever was stored under key.
        store.put(key, viewModel1)

        return viewModel1 as T
    }
}
