/*
 * Draws the header of the payment-recording screen as a full-width elevated bar, with a back arrow
 * on the left and a two-line title block showing a fixed heading over the student's name. The
 * caller supplies the student and the back action, and the bar keeps no state of its own.
 */
package com.garvalin.attendance.ui.studentdetails.recordpayment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import com.garvalin.attendance.ui.theme.appSurface
import com.garvalin.attendance.ui.theme.appTextPrimary
import com.garvalin.attendance.ui.theme.appTextSecondary

@Composable
fun RecordPaymentTopBar(
    student: StudentDto,
    onBackClick: () -> Unit
) {
    // Surface paints the bar colour and casts the 4 dp shadow that sets it apart from the content
    // below.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = appSurface,
        shadowElevation = 4.dp
    ) {
        // The start padding is only 4 dp because the IconButton already leaves space around its
        // arrow.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, end = 16.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            IconButton(onClick = onBackClick) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
            }

            // weight(1f) gives the titles all width left after the button, so long text ellipsizes
            // instead of widening the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Record Payment",
                    color = appTextPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A long student name is cut to one line, so the bar keeps a fixed height.
                Text(
                    student.name,
                    color = appTextSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
