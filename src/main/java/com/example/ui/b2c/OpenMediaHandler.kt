/*
 * Forwards a media URL to the view model's preview opener.
 */
package com.example.ui.b2c

import com.example.ui.MainViewModel

internal class OpenMediaHandler(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(url: String) {
        viewModel.openMediaPreview(url)
    }
}
