/*
 * Wraps a preset click as a () -> Unit that updates the view model, then copies the preset's
 * postal code into the input state.
 */
package com.example.ui.location

import androidx.compose.runtime.MutableState
import com.example.data.location.LocationHelper
import com.example.ui.MainViewModel

/** Applique l'exemple de préréglage et pré-remplit le code postal. */
internal class ApplyPresetAction(
    private val viewModel: MainViewModel,
    private val preset: LocationHelper.ProximityPresetExample,
    private val cpInput: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        viewModel.applyProximityPresetExample(preset, true)
        // Writing the state makes readers of cpInput show the preset's code.
        cpInput.value = preset.postalCode
    }
}
