/*
 * Supplies a ConversationsViewModel built from the container; create ignores modelClass, hence the
 * unchecked cast.
 */
package com.fentato.phone.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.fentato.phone.AppContainer

class ConversationsViewModelFactory(
    private val container: AppContainer
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ConversationsViewModel(container) as T
}
