/*
 * Draws a payment receipt as a PNG-ready Bitmap: the business header, the student's name, code and
 * contact, then the payment's receipt number, invoice, amount, date, method, reference and status.
 * Long values wrap onto further lines, and the bitmap's height follows the number of lines drawn.
 */
package com.garvalin.attendance.core.receipt

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.graphics.toArgb
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.data.model.StudentPaymentDto
import com.garvalin.attendance.ui.theme.appDivider
import com.garvalin.attendance.ui.theme.appPrimary
import com.garvalin.attendance.ui.theme.appSurface
import com.garvalin.attendance.ui.theme.appTextPrimary
import com.garvalin.attendance.ui.theme.appTextSecondary
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Holds no state between calls: each generate call builds its own paints, bitmap and canvas, so
 * calls from different threads do not share drawing objects.
 */
object PaymentReceiptGenerator {

    /**
     * The bitmap is always this many pixels wide, which gives a content width of 1080 - 2 × 72 =
     * 936 and a value column of 936 - 330 = 606.
     */
    private const val WIDTH = 1080
    private const val MARGIN = 72f
    /**
     * Row values start at MARGIN + LABEL_WIDTH = 402 pixels from the left, and labels sit in the
     * 330 pixels before that.
     */
    private const val LABEL_WIDTH = 330f

    fun generate(
        businessName: String,
        businessAddress: String,
        businessPhone: String,
        student: StudentDto,
        payment: StudentPaymentDto
    ): Bitmap {
        val titlePaint = paint(58f, appPrimary.toArgb(), bold = true)
        val headerPaint = paint(34f, appTextSecondary.toArgb())
        val sectionPaint = paint(40f, appTextPrimary.toArgb(), bold = true)
        val labelPaint = paint(34f, appTextSecondary.toArgb())
        val valuePaint = paint(34f, appTextPrimary.toArgb(), bold = true)
        val amountPaint = paint(64f, appPrimary.toArgb(), bold = true)
        val dividerPaint = Paint().apply { color = appDivider.toArgb(); strokeWidth = 3f }

        val contentWidth = WIDTH - 2 * MARGIN
        val valueWidth = contentWidth - LABEL_WIDTH

        val headerLines = buildList {
            // A blank business name still gives the receipt a title, "Payment Receipt", drawn in
            // the title paint.
            addAll(wrap(businessName.trim().ifBlank { "Payment Receipt" }, titlePaint, contentWidth).map { it to titlePaint })
            businessAddress.trim().takeIf { it.isNotBlank() }?.let { address ->
                addAll(wrap(address, headerPaint, contentWidth).map { it to headerPaint })
            }
            // The phone line is added as a single line and is not passed through wrap.
            businessPhone.trim().takeIf { it.isNotBlank() }?.let { add("Phone: $it" to headerPaint) }
        }

        // The country code gains a leading "+" when it lacks one, so "91" and "98765" give "+91
        // 98765"; when both parts are blank the row shows "-".
        val studentRows = listOf(
            "Student" to student.name.ifBlank { "-" },
            "Student ID" to student.memberCode.orDash(),
            "Contact" to listOfNotNull(
                student.countryCode?.trim()?.takeIf { it.isNotBlank() }?.let { if (it.startsWith("+")) it else "+$it" },
                student.contact?.trim()?.takeIf { it.isNotBlank() }
            ).joinToString(" ").ifBlank { "-" }
        )
        // The receipt number prefers id and falls back to mongoId and then "-". The date prefers
        // paymentDate and falls back to createdAt.
        val paymentRows = listOf(
            "Receipt No." to (payment.id?.trim()?.takeIf { it.isNotBlank() } ?: payment.mongoId.ifBlank { "-" }),
            "Invoice" to payment.invoice?.number.orDash(),
            "Date" to formatDate(payment.paymentDate ?: payment.createdAt),
            "Method" to payment.paymentMethod.orDash(),
            "Reference" to payment.reference.orDash(),
            "Status" to payment.status?.trim()?.replaceFirstChar { it.uppercase() }.orDash()
        )

        // Each row is wrapped first, so the height can be worked out before anything is drawn.
        val wrappedStudent = studentRows.map { (label, value) -> label to wrap(value, valuePaint, valueWidth) }
        val wrappedPayment = paymentRows.map { (label, value) -> label to wrap(value, valuePaint, valueWidth) }
        val rowHeight = 52f
        // Each term mirrors a step of the drawing below. A header line takes textSize × 1.35,
        // which matches textSize before its baseline plus 0.35 after it. With one title line,
        // three one-line student rows and six one-line payment rows, the height is 72 + 78.3 + 190
        // + 60 + 156 + 30 + 60 + 100 + 312 + 30 + 100 + 72 = 1260.3, which becomes 1260. The
        // closing 100 covers the 70-pixel step to the thank-you baseline and the text below it.
        val height = MARGIN +
            headerLines.sumOf { (_, p) -> (p.textSize * 1.35f).toDouble() }.toFloat() +
            40f + 90f + 60f +
            60f + wrappedStudent.sumOf { it.second.size } * rowHeight + 30f +
            60f + 100f + wrappedPayment.sumOf { it.second.size } * rowHeight + 30f +
            100f + MARGIN

        val bitmap = Bitmap.createBitmap(WIDTH, height.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(appSurface.toArgb())

        // y is the running baseline cursor that every drawing step below moves down.
        var y = MARGIN
        headerLines.forEach { (line, p) ->
            y += p.textSize
            canvas.drawText(line, MARGIN, y, p)
            y += p.textSize * 0.35f
        }
        y += 40f
        canvas.drawLine(MARGIN, y, WIDTH - MARGIN, y, dividerPaint)
        y += 90f
        canvas.drawText("PAYMENT RECEIPT", MARGIN, y, sectionPaint)
        y += 60f

        // A local function, so it shares and advances the outer y. The label goes at the baseline
        // of the row's first value line, and each value line moves y down by rowHeight and draws
        // 16 pixels above it. A value wrapped onto two lines therefore takes 104 pixels, with the
        // label beside the first line only.
        fun drawRows(rows: List<Pair<String, List<String>>>) {
            rows.forEach { (label, lines) ->
                canvas.drawText(label, MARGIN, y + rowHeight - 16f, labelPaint)
                lines.forEach { line ->
                    y += rowHeight
                    canvas.drawText(line, MARGIN + LABEL_WIDTH, y - 16f, valuePaint)
                }
            }
        }

        y += 60f
        drawRows(wrappedStudent)
        y += 30f
        canvas.drawLine(MARGIN, y, WIDTH - MARGIN, y, dividerPaint)
        y += 60f
        canvas.drawText("Amount Paid", MARGIN, y, labelPaint)
        y += 100f
        // The amount sits 20 pixels above the cursor, and the payment rows then start from that
        // same y.
        canvas.drawText(formatAmount(payment.amount), MARGIN, y - 20f, amountPaint)
        drawRows(wrappedPayment)
        y += 30f
        canvas.drawLine(MARGIN, y, WIDTH - MARGIN, y, dividerPaint)
        y += 70f
        canvas.drawText("Thank you for your payment.", MARGIN, y, headerPaint)

        return bitmap
    }

    private fun paint(size: Float, argb: Int, bold: Boolean = false) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        color = argb
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /**
     * Splits the text into lines that fit the width, breaking at spaces where it can and inside a
     * word only when the word alone is too wide.
     */
    private fun wrap(text: String, paint: Paint, width: Float): List<String> {
        val lines = mutableListOf<String>()
        var current = ""
        text.split(" ").filter { it.isNotEmpty() }.forEach { word ->
            val candidate = if (current.isEmpty()) word else "$current $word"
            if (paint.measureText(candidate) <= width) {
                current = candidate
            } else {
                if (current.isNotEmpty()) lines += current
                var rest = word
                while (paint.measureText(rest) > width && rest.length > 1) {
                    // breakText gives the number of characters that fit the width. Forcing at
                    // least 1 keeps the loop moving even when a single character is wider than the
                    // width.
                    val count = paint.breakText(rest, true, width, null).coerceAtLeast(1)
                    lines += rest.take(count)
                    rest = rest.drop(count)
                }
                // The last piece of a split word starts the new current line, so the next words
                // can still join it.
                current = rest
            }
        }
        if (current.isNotEmpty()) lines += current
        // Empty or all-space text returns ["-"], so every row takes at least one line in both the
        // height sum and the drawing.
        return lines.ifEmpty { listOf("-") }
    }

    private fun String?.orDash(): String = this?.trim()?.takeIf { it.isNotBlank() } ?: "-"

    private fun formatAmount(amount: Double): String =
        NumberFormat.getCurrencyInstance(Locale("en", "IN")).apply {
            // A whole amount such as 1500.0 prints with no decimals, while 1500.5 prints with
            // exactly two.
            maximumFractionDigits = if (amount % 1.0 == 0.0) 0 else 2
            minimumFractionDigits = if (amount % 1.0 == 0.0) 0 else 2
        }.format(amount)

    /**
     * ISO instants are shown in the device's zone as day, month and year; other text keeps its
     * first ten characters.
     */
    private fun formatDate(value: String?): String {
        val raw = value?.trim()?.takeIf { it.isNotBlank() } ?: return "-"
        return try {
            // Instant.parse accepts only ISO-8601 instants, so a value with no time part throws
            // and falls to the catch.
            Instant.parse(raw).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH))
        } catch (_: Exception) {
            // Unparseable text is cut to its first ten characters, and shorter text is kept whole.
            raw.take(10)
        }
    }
}
