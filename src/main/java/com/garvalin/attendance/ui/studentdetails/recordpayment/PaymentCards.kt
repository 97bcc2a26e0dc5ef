/*
 * Three stateless Compose cards for the record-payment screen: a header with the student's
 * initials and name, a card with one course's total due amount, and a selectable fee row. None of
 * them holds state. FeeScheduleItem's selection belongs to the caller, which passes isSelected in
 * and receives the requested new value through onSelectionChange. All money values are shown with
 * formatPaymentCurrency, so the three cards format currency the same way.
 */
package com.garvalin.attendance.ui.studentdetails.recordpayment

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.ui.theme.appDivider
import com.garvalin.attendance.ui.theme.appPrimary
import com.garvalin.attendance.ui.theme.appPrimaryContainer
import com.garvalin.attendance.ui.theme.appSurface
import com.garvalin.attendance.ui.theme.appTextPrimary
import com.garvalin.attendance.ui.theme.appTextSecondary

@Composable
fun StudentPaymentSummaryCard(student: StudentDto) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = appSurface,
        border = BorderStroke(1.dp, appDivider)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Avatar with the student's initials
            Surface(
                modifier = Modifier.size(48.dp),
                shape = RoundedCornerShape(14.dp),
                color = appPrimaryContainer
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = studentInitials(student.name),
                        color = appPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.size(12.dp))
            // The weight makes this column take whatever width is left after the fixed 48dp avatar
            // and the 12dp spacer. A long name is then cut to one line with an ellipsis instead of
            // widening the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = student.name,
                    color = appTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(Modifier.height(3.dp))
                Text(text = "Record a new payment", color = appTextSecondary, fontSize = 12.sp)
            }
        }
    }
}

@Composable
fun DueAmountCard(courseName: String, dueAmount: Double) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = appSurface,
        border = BorderStroke(1.dp, appDivider)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Inside a Row, weighted children are measured after the unweighted ones. The amount
            // on the right gets its full width first, and the course name gets the remainder,
            // where it is ellipsized on one line.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = courseName,
                    color = appTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(Modifier.height(3.dp))
                Text(text = "Total due amount", color = appTextSecondary, fontSize = 11.sp)
            }
            Spacer(Modifier.size(12.dp))
            Text(
                text = formatPaymentCurrency(dueAmount),
                color = appPrimary,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}

@Composable
fun FeeScheduleItem(
    fee: FeeSchedule,
    isSelected: Boolean,
    onSelectionChange: (Boolean) -> Unit
) {
    // Tapping anywhere on the row requests the opposite of the current state. For example,
    // isSelected false sends onSelectionChange(true). The border turns appPrimary while selected,
    // so the whole row shows the choice, not just the checkbox.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelectionChange(!isSelected) },
        shape = RoundedCornerShape(12.dp),
        color = appSurface,
        border = BorderStroke(1.dp, if (isSelected) appPrimary else appDivider)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The checkbox forwards its own new checked value through the same callback. A tap on
            // the box and a tap elsewhere on the row therefore request the same toggle.
            Checkbox(
                checked = isSelected,
                onCheckedChange = onSelectionChange,
                colors = CheckboxDefaults.colors(
                    checkedColor = appPrimary,
                    uncheckedColor = appTextSecondary
                )
            )
            Spacer(Modifier.size(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = fee.label,
                    color = appTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A null dueDate drops this line, leaving only the label. Otherwise the value is
                // shown after "Due: " using its string form.
                fee.dueDate?.let { Text(text = "Due: $it", color = appTextSecondary, fontSize = 11.sp) }
            }
            // The amount has no weight, so its width is reserved first, as in DueAmountCard, and
            // only the label column shrinks on narrow screens.
            Text(
                text = formatPaymentCurrency(fee.amount),
                color = appTextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
