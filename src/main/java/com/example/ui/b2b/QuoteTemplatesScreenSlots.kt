/*
 * Holds fixed composable content for the quote templates screen as lambdas created once inside an
 * object, so every composition reuses the same instance instead of allocating a new lambda. The
 * lambdas with a RowScope receiver are plain composable lambdas that fit Row-based slots such as
 * button content (wrapped in composableLambdaInstance they failed when drawn: the wrapper casts
 * the block it holds, itself compiled to a composable lambda object, to Function3). The others
 * wrap a composable block in composableLambdaInstance with its own key and tracked set to false,
 * then cast the result to the two-argument function type, which callers invoke with the current
 * composer. The object is named without the compiler's '$', which the compiler gives the lambda
 * holder it makes for QuoteTemplatesScreen.kt. None of the blocks reads state or parameters, so
 * they share no state and need no call order.
 */
package com.example.ui.b2b

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.SoluBlue
import com.example.ui.theme.SoluNavy

/** Shared composable lambdas (button contents, icons, labels, placeholders) of the quote templates screen. */
@Suppress("UNCHECKED_CAST")
object QuoteTemplatesScreenSlots {
  /**
   * Each wrapped lambda has its own key, which here matches the suffix of the property name. In
   * the function type, the Composer is the active composer and the Int carries Compose change flags,
   * and the caller supplies both. The cast is unchecked, which is why the object suppresses that
   * warning.
   */
  internal val newTemplateButtonContent: @Composable RowScope.() -> Unit =
    @Composable fun RowScope.() {
      // The content description is null because the text beside the icon already names the action,
      // so accessibility services skip the icon instead of announcing the action twice.
      Icon(
        Icons.Default.Add,
        null,
        modifier = Modifier.size(16.dp),
      )
      Spacer(modifier = Modifier.width(4.dp))
      // Setting softWrap to false with maxLines of 1 keeps this short label on a single line when
      // the enclosing slot is narrow, instead of breaking it.
      Text(
        text = "Nueva",
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        softWrap = false,
        maxLines = 1,
      )
    }

  internal val firstTemplateButtonContent: @Composable RowScope.() -> Unit =
    @Composable fun RowScope.() {
      // This content is sized larger than the other button contents, with an 18 dp icon and a 6 dp
      // gap instead of 16 dp and 4 dp.
      Icon(
        Icons.Default.Add,
        null,
        modifier = Modifier.size(18.dp),
      )
      Spacer(modifier = Modifier.width(6.dp))
      // Centered alignment only shows when the text wraps, because a single line is no wider than
      // its own text.
      Text(
        text = "Crear Mi Primera Plantilla",
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
      )
    }

  internal val editTemplateIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
    577144455,
    false,
    @Composable fun() {
      // This icon has no neighbouring text, so its content description is the only label that
      // accessibility services receive.
      Icon(
        Icons.Default.Edit,
        "Editar plantilla",
        modifier = Modifier.size(20.dp),
        tint = SoluNavy,
      )
    }
  ) as Function2<Composer, Int, Unit>

  internal val deleteTemplateIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
    2048156578,
    false,
    @Composable fun() {
      // The tint is a fixed colour literal rather than a theme value like the navy used for edit,
      // so it does not change with the theme.
      Icon(
        Icons.Default.Delete,
        "Eliminar plantilla",
        modifier = Modifier.size(20.dp),
        tint = Color(0xFFDC2626),
      )
    }
  ) as Function2<Composer, Int, Unit>

  internal val editButtonContent: @Composable RowScope.() -> Unit =
    @Composable fun RowScope.() {
      // This uses the same 16 dp icon and 4 dp gap as the "Nueva" content, but with SemiBold
      // weight instead of Bold.
      Icon(
        Icons.Default.Edit,
        null,
        modifier = Modifier.size(16.dp),
      )
      Spacer(modifier = Modifier.width(4.dp))
      Text(
        text = "Editar",
        fontWeight = FontWeight.SemiBold,
      )
    }

  internal val useTemplateButtonContent: @Composable RowScope.() -> Unit =
    @Composable fun RowScope.() {
      // Both the icon and the text are set to white explicitly. This overrides the content colour
      // the enclosing slot would provide, so they stay white whatever colours that slot uses.
      Icon(
        Icons.Default.Send,
        null,
        modifier = Modifier.size(16.dp),
        tint = Color.White,
      )
      Spacer(modifier = Modifier.width(6.dp))
      Text(
        text = "Usar Plantilla",
        color = Color.White,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
      )
    }

  internal val loadExampleButtonContent: @Composable RowScope.() -> Unit =
    @Composable fun RowScope.() {
      // This content is text only, with no icon. The sparkle character is part of the string, so
      // it takes the same colour and weight as the words.
      Text(
        text = "✨ Cargar ejemplo completo",
        color = SoluBlue,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
      )
    }

  internal val titleLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1329537876,
    false,
    @Composable fun() {
      // The asterisk inside the string is the only required-field marker in this lambda; nothing
      // here checks the input.
      Text(text = "Título de la plantilla *")
    }
  ) as Function2<Composer, Int, Unit>

  internal val titlePlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(
    328482005,
    false,
    @Composable fun() {
      // Example text in the "Ej:" style shows a sample value without supplying one.
      Text(text = "Ej: Reparación cisterna y mecanismo")
    }
  ) as Function2<Composer, Int, Unit>

  internal val laborCostLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -777757200,
    false,
    @Composable fun() {
      // This euro label and the materials label are cut to one line with an ellipsis when space
      // runs short, while the "Desplazamiento" label has no line limit and may wrap.
      Text(
        text = "Mano obra (€)",
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
  ) as Function2<Composer, Int, Unit>

  internal val laborCostPlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1770192305,
    false,
    @Composable fun() {
      // This fixed zero is a separate instance from the other two zero lambdas, and each has its
      // own key even though the content is identical.
      Text(text = "0")
    }
  ) as Function2<Composer, Int, Unit>

  internal val materialsCostLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1273017191,
    false,
    @Composable fun() {
      Text(
        text = "Materiales (€)",
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
  ) as Function2<Composer, Int, Unit>

  internal val materialsCostPlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -824901606,
    false,
    @Composable fun() {
      Text(text = "0")
    }
  ) as Function2<Composer, Int, Unit>

  internal val calloutFeeLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1526588761,
    false,
    @Composable fun() {
      // Unlike the other two euro labels, this one sets no maxLines or overflow.
      Text(text = "Desplazamiento (€)")
    }
  ) as Function2<Composer, Int, Unit>

  internal val calloutFeePlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(
    1974704346,
    false,
    @Composable fun() {
      Text(text = "0")
    }
  ) as Function2<Composer, Int, Unit>

  internal val materialsDetailLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -587406915,
    false,
    @Composable fun() {
      Text(text = "Detalle de materiales y referencias")
    }
  ) as Function2<Composer, Int, Unit>

  internal val materialsDetailPlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -529424642,
    false,
    @Composable fun() {
      // A long example like this one may wrap across several lines, because no line limit is set.
      Text(text = "Ej: Grifería termostática Grohe, juntas EPDM, teflón alta densidad...")
    }
  ) as Function2<Composer, Int, Unit>

  internal val durationDaysLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -1473959688,
    false,
    @Composable fun() {
      // The "Plazo" and "Validez" labels name the unit as days only in their text; nothing here
      // converts or checks the numbers.
      Text(
        text = "Plazo (días)",
      )
    }
  ) as Function2<Composer, Int, Unit>

  internal val validityDaysLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
    -677441183,
    false,
    @Composable fun() {
      Text(
        text = "Validez (días)",
      )
    }
  ) as Function2<Composer, Int, Unit>

  internal val descriptionLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
    707011932,
    false,
    @Composable fun() {
      Text(
        text = "Descripción para el cliente",
      )
    }
  ) as Function2<Composer, Int, Unit>

  internal val descriptionPlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(
    764994205,
    false,
    @Composable fun() {
      // The text ends in an ellipsis to suggest free-form input; it is literal text, not
      // truncation.
      Text(
        text = "Detalla qué trabajos, comprobaciones y limpieza incluye este servicio...",
      )
    }
  ) as Function2<Composer, Int, Unit>

  internal val notesLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
    2001430779,
    false,
    @Composable fun() {
      Text(
        text = "Notas técnicas / exclusiones (opcional)",
      )
    }
  ) as Function2<Composer, Int, Unit>

  internal val notesPlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(
    2059413052,
    false,
    @Composable fun() {
      Text(
        text = "Ej: No incluye licencia municipal ni pintura posterior si hay cata...",
      )
    }
  ) as Function2<Composer, Int, Unit>

  internal val cancelButtonContent: @Composable RowScope.() -> Unit =
    @Composable fun RowScope.() {
      // "Cancelar" uses default text styling, unlike the bold or semibold action contents above,
      // so it reads as the secondary choice.
      Text(
        text = "Cancelar",
      )
    }
}
