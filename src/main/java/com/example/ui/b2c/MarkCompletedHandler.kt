/*
 * No-argument action that marks the bound request completed by passing its id to the view model.
 */
package com.example.ui.b2c

import com.example.data.local.ServiceRequestEntity
import com.example.ui.MainViewModel

internal class MarkCompletedHandler(
    private val viewModel: MainViewModel,
    private val request: ServiceRequestEntity
) : () -> Unit {
    override fun invoke() {
        viewModel.markCompleted(request.id)
    }
}
