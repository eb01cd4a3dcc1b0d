/*
 * Holds fixed composable lambdas for the create-request dialog: a close icon, placeholder hints
 * for the form fields and two button labels. Each one is built once when the object first loads,
 * so every caller shares the same lambda instance across recompositions.
 */
package com.example.ui.b2c

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.example.ui.theme.soluBlue

/** Shared composable lambdas used by the create-request dialog. */
internal object CreateRequestDialogSlots {
  /**
   * Close icon whose Spanish content description is the text that accessibility services read
   * aloud.
   */
  internal val closeIcon: @Composable () -> Unit = @Composable {
    
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Cerrar"
    )
  }

  /**
   * The RowScope receiver lets it serve as button content; the text is bold, centered and in
   * soluBlue.
   */
  internal val loadExampleButtonContent: @Composable RowScope.() -> Unit = @Composable {
    
    Text(
        text = "✨ Cargar ejemplo completo", 
        color = soluBlue,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
  }

  internal val titlePlaceholder: @Composable () -> Unit = @Composable {
    
    Text("Ej. Fuga en desagüe de lavadora")
  }

  internal val descriptionPlaceholder: @Composable () -> Unit = @Composable {
    
    Text(
        text = "Explica qué ocurre, si hay fuga continua, marca del aparato o medidas aproximadas..."
    )
  }

  internal val addressPlaceholder: @Composable () -> Unit = @Composable {
    
    Text("Calle, número y barrio")
  }

  internal val budgetPlaceholder: @Composable () -> Unit = @Composable {
    
    Text("Ej. 90")
  }

  /**
   * The hint asks for a five-digit postal code, but this text performs no length check.
   */
  internal val postalCodePlaceholder: @Composable () -> Unit = @Composable {
    
    Text("Ej. 28013 (5 dígitos para agrupar técnicos cercanos)")
  }

  /**
   * Label for the publish button; the white text needs a colored container behind it to stay
   * readable.
   */
  internal val publishButtonContent: @Composable RowScope.() -> Unit = @Composable {
    
    Text(
        text = "Publicar Solicitud de Reparación",
        color = Color.White,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleMedium
    )
  }
}
