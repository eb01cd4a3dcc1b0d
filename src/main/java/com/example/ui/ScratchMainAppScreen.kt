// TEMPORARY: replaced by the real MainAppScreen (issue 11); delete when it lands.
package com.example.ui

import androidx.compose.runtime.Composable

@Composable fun MainAppScreen(viewModel: MainViewModel) {}
