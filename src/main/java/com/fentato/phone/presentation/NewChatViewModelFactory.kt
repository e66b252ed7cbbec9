/*
 * Builds NewChatViewModel instances for the AndroidX ViewModel provider, handing each one the
 * AppContainer this factory was built with.
 */
package com.fentato.phone.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fentato.phone.AppContainer

/** Hand-rolled AndroidX Lifecycle [ViewModelProvider.Factory] for the app's [AppContainer]. */
class NewChatViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
    /**
     * Every call yields a NewChatViewModel cast to T, whatever modelClass names.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        NewChatViewModel(container) as T
}
