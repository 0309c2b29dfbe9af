package com.renbevia.smartplus.presentation.refactor_view.room

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * Provides the default [ViewModelProvider.Factory] of the activity hosting [fragment].
 */
internal class ActivityViewModelFactoryProvider(
    private val fragment: Fragment,
) : () -> ViewModelProvider.Factory {
    /**
     * Resolved when invoked, so requireActivity throws IllegalStateException if the fragment is
     * not attached at that moment.
     */
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
