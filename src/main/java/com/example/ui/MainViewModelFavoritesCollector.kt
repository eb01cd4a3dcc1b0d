/*
 * Passes each favorites list straight to the repository merge; an empty list is forwarded like any
 * other.
 */
package com.example.ui

import com.example.data.remote.CloudFavorite
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelFavoritesCollector(private val viewModel: MainViewModel) : FlowCollector<List<CloudFavorite>> {
    override suspend fun emit(value: List<CloudFavorite>) {
        viewModel.repository.mergeCloudFavorites(value)
    }
}
