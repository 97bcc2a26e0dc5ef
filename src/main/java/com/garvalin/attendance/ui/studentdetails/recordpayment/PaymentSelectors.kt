/*
 * Draws two stateless selectors for recording a payment: a segmented control over every payment
 * channel, and a scrollable row of method pills. Neither keeps its own selection. The caller
 * passes in the current value, and each tap only reports the tapped choice through the callback.
 * The highlight moves only after the caller recomposes with the new value.
 */
package com.garvalin.attendance.ui.studentdetails.recordpayment

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvalin.attendance.ui.theme.appPrimary
import com.garvalin.attendance.ui.theme.appSurface
import com.garvalin.attendance.ui.theme.appSurfaceLight
import com.garvalin.attendance.ui.theme.appTextSecondary

@Composable
fun PaymentChannelSelector(
    selectedChannel: RecordPaymentChannel,
    onChannelSelected: (RecordPaymentChannel) -> Unit,
) {
    // The tinted, rounded row acts as the track, and the 4dp padding insets the segments so the
    // track shows around the selected one.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(appSurfaceLight, RoundedCornerShape(14.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Segments follow the enum's declaration order, and weight(1f) gives each an equal share
        // of the width, so adding an entry narrows every segment.
        RecordPaymentChannel.entries.forEach { channel ->
            val selected = selectedChannel == channel
            // Selected and unselected segments differ only in fill colour, elevation, icon and
            // text colour; the hit area and size are the same for both.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clickable { onChannelSelected(channel) },
                shape = RoundedCornerShape(11.dp),
                color = if (selected) appSurface else Color.Transparent,
                shadowElevation = if (selected) 1.dp else 0.dp,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // The 16dp check and 5dp spacer appear only when the segment is selected, so
                    // its label shifts 21dp further from the centre than the unselected labels.
                    if (selected) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = appPrimary,
                        )
                        Spacer(Modifier.size(5.dp))
                    }
                    Text(
                        text = channel.label,
                        color = if (selected) appPrimary else appTextSecondary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

@Composable
fun PaymentMethodSelector(
    selectedMethod: String,
    onMethodSelected: (String) -> Unit,
) {
    // The 8dp end padding keeps the last pill off the edge once the row is scrolled fully.
    LazyRow(
        contentPadding = PaddingValues(end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each pill is keyed by the method string itself, so recordPaymentMethods must not repeat
        // a value, because a lazy row rejects duplicate keys. Selection is an exact string match,
        // so a selectedMethod that is not in the list highlights no pill.
        items(
            items = recordPaymentMethods,
            key = { it },
        ) { method ->
            PaymentMethodPill(
                method = method,
                selected = selectedMethod == method,
                onClick = { onMethodSelected(method) },
            )
        }
    }
}
