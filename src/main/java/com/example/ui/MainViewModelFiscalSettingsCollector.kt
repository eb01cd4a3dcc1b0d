/*
 * Merges each pro settings update into the repository, even null, then for non-null settings
 * updates fiscal state and preferences.
 */
package com.example.ui

import com.example.data.model.FiscalTaxRegime
import com.example.data.remote.CloudProSettings
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelFiscalSettingsCollector(private val viewModel: MainViewModel) : FlowCollector<CloudProSettings?> {
    override suspend fun emit(value: CloudProSettings?) {
        viewModel.repository.mergeCloudProSettings(value)
        // Mirror the cloud fiscal settings into the UI state and local preferences.
        value?.let { settings ->
            val taxType = FiscalTaxRegime.fromCode(settings.fiscalTaxType)
            // Caps the rate to 0..0.50, so 0.75 is stored as 0.50 and -0.1 as 0.0.
            val taxRate = settings.fiscalTaxRate.coerceIn(0.0, 0.50)
            viewModel._selectedFiscalTaxType.value = taxType.code
            viewModel._selectedFiscalTaxRate.value = taxRate
            // Stored as a float, so the double rate is narrowed; apply writes asynchronously.
            viewModel.authPrefs.edit()
                .putString("fiscal_tax_type", taxType.code)
                .putFloat("fiscal_tax_rate", taxRate.toFloat())
                .apply()
        }
    }
}
