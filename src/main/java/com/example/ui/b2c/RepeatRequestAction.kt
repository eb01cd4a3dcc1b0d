/*
 * No-argument action that asks the view model to repeat the bound request. It passes a new
 * RepeatRequestToastHandler, built from the stored context, as the result callback.
 */
package com.example.ui.b2c

import com.example.data.local.ServiceRequestEntity
import com.example.ui.MainViewModel

internal class RepeatRequestAction(
    private val viewModel: MainViewModel,
    private val request: ServiceRequestEntity,
    private val context: android.content.Context
) : () -> Unit {
    override fun invoke() {
        viewModel.repeatServiceRequest(
            request,
            RepeatRequestToastHandler(context)
        )
    }
}
