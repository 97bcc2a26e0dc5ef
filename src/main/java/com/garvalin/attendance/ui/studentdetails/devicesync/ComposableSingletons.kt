/*
 * Keeps the composable lambdas for the device sync sheet as fixed values on a companion object, so
 * every caller shares one instance per slot rather than building a new lambda at each use. Each
 * value fills one slot of the sheet: a device icon box, a rounded drag handle bar, and a refresh
 * icon with a "Retry" label for a row such as a button's content. The handle's Surface takes the
 * empty lambda as its content, so it shows only its color and shape.
 */
package com.garvalin.attendance.ui.studentdetails.devicesync

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvalin.attendance.ui.theme.appDivider
import com.garvalin.attendance.ui.theme.appPrimary

/**
 * Cached composable lambdas used by the device sync bottom sheet.
 */
@Suppress("ClassName", "FunctionName")
internal class ComposableSingletons {
    /**
     * The handle lambda reads emptyHandleContent only when it runs during composition. By then
     * the companion object has set every field, so declaring that field below the handle is fine.
     * Moving that read into an initializer outside a lambda body would see null.
     */
    companion object {
        // Device icon centered in a box
        internal val deviceIcon: @Composable () -> Unit =
            {
                Box(contentAlignment = Alignment.Center) {
                    // The icon has no contentDescription, so accessibility services skip it. Its
                    // 21 dp size and appPrimary tint are fixed here rather than taken from the
                    // caller.
                    Icon(
                        Icons.Default.Devices,
                        contentDescription = null,
                        modifier = Modifier.size(21.dp),
                        tint = appPrimary,
                    )
                }
            }

        // Drag handle of the sheet
        internal val dragHandle: @Composable () -> Unit =
            {
                Surface(
                    modifier = Modifier.padding(top = 10.dp).size(44.dp, 5.dp),
                    shape = RoundedCornerShape(50),
                    color = appDivider,
                    content = emptyHandleContent,
                )
            }

        // Retry button content
        internal val retryButtonContent: @Composable RowScope.() -> Unit =
            {
                Icon(Icons.Default.Refresh, contentDescription = null, tint = appPrimary)
                Spacer(Modifier.size(6.dp))
                Text("Retry", color = appPrimary)
            }

        // Empty content of the drag handle
        internal val emptyHandleContent: @Composable () -> Unit =
            { }
    }
}
