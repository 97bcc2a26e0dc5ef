/*
 * Two small stateless controls of the record-payment form: a read-only dropdown field that
 * anchors a menu and reports taps, and a selectable pill for one payment method. The caller
 * keeps the menu's open state and the chosen method.
 */
package com.garvalin.attendance.ui.studentdetails.recordpayment

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvalin.attendance.ui.theme.appDivider
import com.garvalin.attendance.ui.theme.appPrimary
import com.garvalin.attendance.ui.theme.appSurface
import com.garvalin.attendance.ui.theme.appSurfaceLight
import com.garvalin.attendance.ui.theme.appTextPrimary
import com.garvalin.attendance.ui.theme.appTextSecondary

/**
 * A disabled field is drawn on the light surface with secondary text and ignores taps.
 */
@Composable
fun RecordPaymentDropdown(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        shape = RoundedCornerShape(14.dp),
        color = if (enabled) appSurface else appSurfaceLight,
        border = BorderStroke(1.dp, appDivider)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = if (enabled) appTextPrimary else appTextSecondary,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = "Show options",
                tint = appTextSecondary
            )
        }
    }
}

@Composable
fun PaymentMethodPill(
    method: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        color = if (selected) appPrimary else appSurface,
        border = BorderStroke(1.dp, if (selected) appPrimary else appDivider)
    ) {
        Text(
            text = method,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
            color = if (selected) Color.White else appTextPrimary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
        )
    }
}
