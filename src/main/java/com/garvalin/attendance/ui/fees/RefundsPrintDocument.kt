/*
 * Builds the printable document of a month's refund rows and hands it to Android's print
 * framework. The document is a list of text lines (a title, two lines per refund and a total)
 * drawn onto one white bitmap, which androidx.print's PrintHelper prints as a single job.
 */
package com.garvalin.attendance.ui.fees

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.print.PrintHelper
import com.garvalin.attendance.data.model.StudentFee
import com.garvalin.attendance.ui.studentdetails.recordpayment.formatPaymentCurrency

internal fun refundsDocumentLines(month: String, refunds: List<StudentFee>): List<String> {
    val lines = mutableListOf("Refunds for $month", "")
    refunds.forEachIndexed { index, fee ->
        val student = listOfNotNull(
            fee.studentName,
            fee.studentMemberCode?.takeIf { it.isNotBlank() }?.let { "($it)" },
            fee.courseName?.takeIf { it.isNotBlank() }?.let { "- $it" }
        ).joinToString(" ")
        lines += "${index + 1}. $student"
        lines += "    ${fee.label ?: fee.chargeLabel ?: "Refund"}  |  ${fee.dueDate?.substringBefore("T").orEmpty()}" +
            "  |  ${formatPaymentCurrency(fee.amount ?: 0.0)}  |  ${fee.status.orEmpty()}"
    }
    lines += ""
    lines += "Total: ${refunds.size} refunds, ${formatPaymentCurrency(refunds.sumOf { it.amount ?: 0.0 })}"
    return lines
}

internal fun drawRefundsDocument(lines: List<String>): Bitmap {
    val lineHeight = 40f
    val margin = 60f
    val bitmap = Bitmap.createBitmap(1240, (lines.size * lineHeight + 2 * margin).toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 28f
    }
    canvas.drawColor(Color.WHITE)
    lines.forEachIndexed { index, line ->
        canvas.drawText(line, margin, margin + (index + 1) * lineHeight - 10f, paint)
    }
    return bitmap
}

internal fun printRefunds(context: Context, month: String, refunds: List<StudentFee>) {
    val printHelper = PrintHelper(context).apply { scaleMode = PrintHelper.SCALE_MODE_FIT }
    printHelper.printBitmap("Refunds $month", drawRefundsDocument(refundsDocumentLines(month, refunds)))
}
