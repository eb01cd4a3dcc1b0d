/*
 * Holds the chat assistant screen's fixed composable pieces as properties of one object, so
 * callers pass the same lambda instance each time. These pieces are the header, the loading card,
 * the button labels, the attachment and send icons, the input placeholder and the content of the
 * create-request button. None of them capture state; they read only theme values, localized
 * strings from tr and constants. The loading card at the property for the Surface reuses the
 * spinner row declared just above it as its content, so that row must stay declared first.
 */
package com.example.ui.b2c

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.localization.tr
import com.example.ui.theme.SoluBlue
import com.example.ui.theme.SoluNavy

internal object SoluIAChatScreenSlots {
  /**
   * The header row centres its items vertically. It holds a 36dp avatar, a 10dp gap and a text
   * column.
   */
  val solubotHeader:@Composable() () -> Unit = { -> Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {

      // The clip comes before the background, so the gradient is painted only inside the circle;
      // with the order reversed, a square gradient would show behind the icon.
      Box(modifier = Modifier.size(36.dp).clip(CircleShape).background(brush = Brush.horizontalGradient(colors = listOf(SoluNavy, SoluBlue))), contentAlignment = Alignment.Center) {

          Icon(imageVector = Icons.Default.AutoAwesome, contentDescription = "SoluBot", modifier = Modifier.size(size = 20.dp), tint = Color(0xFFFBBF24))
      }
      Spacer(Modifier.width(10.dp))
      // The weight of 1f is available because this runs in the Row's RowScope. It lets the title
      // and subtitle take all width left after the avatar and spacer.
      Column(modifier = Modifier.weight(weight = 1f)) {

          Row(verticalAlignment = Alignment.CenterVertically) {

              Text(tr("solubot_header"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
          }
          Text(tr("solubot_sub"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
      }
  }
  }
  /**
   * This is the inner content of the loading card: an 18dp spinner with a 2dp stroke, a 10dp gap,
   * then a semibold status line.
   */
  val loadingStatusRow:@Composable() () -> Unit = { -> Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {

      CircularProgressIndicator(modifier = Modifier.size(size = 18.dp), color = SoluBlue, strokeWidth = 2.dp)
      Spacer(Modifier.width(10.dp))
      Text("SoluBot (Gemini AI) está analizando tu consulta...", style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold), color = SoluNavy)
  }
  }
  /**
   * The LazyItemScope receiver fits this to be a lazy list item. The test tag lets UI tests find
   * the loading card while a reply is pending.
   */
  val loadingIndicatorItem:@Composable() LazyItemScope.() -> Unit = { -> Surface(modifier = Modifier.fillMaxWidth().testTag("solubot_loading_indicator"), shape = RoundedCornerShape(size = 14.dp), color = Color(0xFFEFF6FF), border = BorderStroke(width = 1.dp, color = Color(0xFFBFDBFE)), content = loadingStatusRow)
  }
  /**
   * The RowScope receiver matches a button content slot. Setting maxLines to 1 keeps the retry
   * label on one line in narrow buttons.
   */
  val retryButtonContent:@Composable() RowScope.() -> Unit = { -> Text("Reintentar", fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
  }
  val closeButtonContent:@Composable() RowScope.() -> Unit = { -> Text("Cerrar", fontSize = 12.sp, maxLines = 1)
  }
  /**
   * No size modifier is set, so this remove-photo icon takes Icon's default size, unlike the 20dp
   * attach and send icons.
   */
  val removePhotoIcon:@Composable() () -> Unit = { -> Icon(imageVector = Icons.Default.Close, contentDescription = "Quitar foto adjunta", tint = SoluNavy)
  }
  val attachPhotoIcon:@Composable() () -> Unit = { -> Icon(imageVector = Icons.Default.AddAPhoto, contentDescription = "Adjuntar foto de avería", modifier = Modifier.size(size = 20.dp), tint = SoluNavy)
  }
  /**
   * This is placeholder text for the message input. It prompts the user to describe the fault or
   * attach a photo.
   */
  val messageInputPlaceholder:@Composable() () -> Unit = { -> Text("Describe tu avería o adjunta una foto...")
  }
  val sendIcon:@Composable() () -> Unit = { -> Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar", modifier = Modifier.size(size = 20.dp), tint = Color.White)
  }
  /**
   * The check icon has a null contentDescription because the label beside it already says what the
   * button does. The 4dp spacer separates the two.
   */
  val createRequestButtonContent:@Composable() RowScope.() -> Unit = { -> Icon(imageVector = Icons.Default.Check, contentDescription = null, modifier = Modifier.size(size = 16.dp))
      Spacer(Modifier.width(4.dp))
      Text(text = "Crear Solicitud con este Diagnóstico", fontSize = 12.sp, textAlign = TextAlign.Center)
  }
}
