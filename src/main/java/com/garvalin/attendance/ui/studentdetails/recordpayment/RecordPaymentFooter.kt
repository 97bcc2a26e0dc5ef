/*
 * Draws a bottom action bar with a Cancel button and a primary button whose icon and label follow
 * the selected payment channel. The caller owns all state: it passes the channel and loading flag
 * in and gets taps back through the two callbacks, so this composable keeps nothing of its own.
 * While loading, both buttons are disabled, so neither callback can fire until the caller clears
 * the flag.
 */
package com.garvalin.attendance.ui.studentdetails.recordpayment

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvalin.attendance.ui.theme.appDivider
import com.garvalin.attendance.ui.theme.appPrimary
import com.garvalin.attendance.ui.theme.appSurface

/**
 * Only ONLINE switches the primary button to its link variant; every other channel value gets the
 * record-payment icon and label.
 */
@Composable
fun RecordPaymentFooter(
    selectedChannel: RecordPaymentChannel,
    isLoading: Boolean,
    onCancelClick: () -> Unit,
    onPrimaryClick: () -> Unit
) {
    // The 12dp shadow, together with the divider below, sets the bar apart from the content drawn
    // above it.
    Surface(
        modifier = Modifier
            .fillMaxWidth(),
        color = appSurface,
        shadowElevation = 12.dp
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            HorizontalDivider(color = appDivider)
            // navigationBarsPadding comes before padding, so the 10dp vertical spacing is added on
            // top of the system navigation bar inset rather than overlapping it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weights split the width left after padding and the gap: on a 360dp screen, 360
                // minus 28 minus 8 leaves 324dp, giving Cancel about 103.7dp and the primary
                // button about 220.3dp.
                OutlinedButton(
                    onClick = onCancelClick,
                    modifier = Modifier
                        .weight(0.32f)
                        .height(48.dp),
                    enabled = !isLoading,
                    border = BorderStroke(1.dp, appDivider)
                ) { Text("Cancel") }

                Button(
                    onClick = onPrimaryClick,
                    modifier = Modifier
                        .weight(0.68f)
                        .height(48.dp),
                    enabled = !isLoading,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = appPrimary,
                        contentColor = Color.White
                    )
                ) {
                    // No content description is set because the text next to the icon already
                    // states the action.
                    Icon(
                        imageVector = if (selectedChannel == RecordPaymentChannel.ONLINE) {
                            Icons.Default.Link
                        } else {
                            Icons.Default.Payments
                        },
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(modifier = Modifier.size(7.dp))
                    // This uses the same ONLINE test as the icon, so icon and label always change
                    // together; maxLines keeps the label on one line within the 48dp height.
                    Text(
                        text = if (selectedChannel == RecordPaymentChannel.ONLINE) {
                            "Generate Link"
                        } else {
                            "Record Payment"
                        },
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
