/*
 * Draws invoice text onto one PDF page and saves it as Factura_<id>.pdf in the app's external
 * documents folder, or in the internal files folder when that is unavailable. The file work runs
 * on the IO dispatcher, and any exception turns into a false result. Afterwards the busy flag is
 * cleared and a toast names the file; on failure the text is copied to the clipboard instead.
 */
package com.example.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Environment
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.data.local.InvoiceEntity

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun savePdfAndNotify(
    invoice: InvoiceEntity,
    context: Context,
    invoiceText: String,
    isGeneratingPdf: MutableState<Boolean>,
) {
    val fileName = "Factura_${invoice.id}.pdf"
    val savedOk = withContext(Dispatchers.IO) {
        runCatching {
            val documentsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: context.filesDir
            documentsDir?.mkdirs()
            val out = File(documentsDir, fileName)
            val document = PdfDocument()
            try {
                // One page of 595 by 842 points, the A4 size, numbered 1.
                val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
                val page = document.startPage(pageInfo)
                val canvas = page.canvas
                val paint = Paint().apply {
                    color = Color.parseColor("#0F172A")
                    textSize = 11f
                    typeface = Typeface.MONOSPACE
                    isAntiAlias = true
                }
                var y = 48f
                val lx = 36f
                invoiceText.lines().forEach { ln ->
                    canvas.drawText(ln, lx, y, paint)
                    y += 18f
                }
                document.finishPage(page)
                FileOutputStream(out).use { fos -> document.writeTo(fos) }
            } finally {
                // Closes the document whether or not the write succeeded.
                document.close()
            }
            true
        }.getOrDefault(false)
    }
    // Cleared in both outcomes, once withContext has returned to the caller's dispatcher.
    isGeneratingPdf.value = false
    if (savedOk) {
        Toast.makeText(context, "📥 PDF oficial guardado en Documentos: $fileName", Toast.LENGTH_LONG).show()
    } else {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.let { cm ->
            cm.setPrimaryClip(ClipData.newPlainText("Factura ${invoice.id}", invoiceText))
        }
        Toast.makeText(context, "📥 Factura ${invoice.id} copiada al portapapeles.", Toast.LENGTH_SHORT).show()
    }
}
