/*
 * Shows a student's payment history as a paged, scrollable list of cards. Each tap on a card opens
 * a dialog that can save or share a receipt image. The caller supplies a StudentPaymentsUiState
 * and callbacks; this code only reads that state and reports user actions back through the
 * callbacks. The screen picks one of four views in a fixed order: a full-screen spinner, a
 * full-screen error, an empty message, or the list. The list asks for the next page when scrolling
 * nears the end. A search field and a Refresh button sit above all four views. The payment chosen
 * for the receipt dialog is held as local composable state, not in the UI state.
 */
package com.garvalin.attendance.ui.studentdetails

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvalin.attendance.core.receipt.PaymentReceiptActions
import com.garvalin.attendance.core.receipt.PaymentReceiptGenerator
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.data.model.StudentPaymentDto
import com.garvalin.attendance.ui.theme.appBackground
import com.garvalin.attendance.ui.theme.appDanger
import com.garvalin.attendance.ui.theme.appPrimary
import com.garvalin.attendance.ui.theme.appSurface
import com.garvalin.attendance.ui.theme.appTextPrimary
import com.garvalin.attendance.ui.theme.appTextSecondary

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.text.NumberFormat

/**
 * The when branches are checked in order, so the full-screen loading and error views appear only
 * while no payments are held. A refresh or error that happens while payments are already loaded
 * keeps the list on screen. The empty view appears only when the list is empty and neither of
 * those cases applies. The student and business fields are not drawn here; they are only passed to
 * PaymentReceiptGenerator when a receipt is built.
 */
@Composable
fun StudentPaymentsScreen(
    student: StudentDto,
    businessName: String,
    businessAddress: String = "",
    businessPhone: String = "",
    state: StudentPaymentsUiState,
    onSearchChanged: (String) -> Unit,
    onRefreshClick: () -> Unit,
    onRetryClick: () -> Unit,
    onLoadNextPage: () -> Unit,
    onRetryLoadMore: () -> Unit,
) {
    val context = LocalContext.current
    // A non-null value shows the receipt dialog. Every dialog action, and dismissing it, sets it
    // back to null, which closes the dialog.
    var selectedPayment by remember { mutableStateOf<StudentPaymentDto?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 12.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = state.search,
                onValueChange = onSearchChanged,
                modifier = Modifier.weight(1f),
                placeholder = { Text("Search payment ID or invoice") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
            TextButton(
                onClick = onRefreshClick,
                enabled = !state.isLoading && !state.isRefreshing,
            ) {
                Text("Refresh")
            }
        }

        if (state.isRefreshing) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                color = appPrimary,
            )
        }

        when {
            state.isLoading && state.payments.isEmpty() -> {
                PaymentsLoadingState()
            }

            state.errorMessage != null && state.payments.isEmpty() -> {
                PaymentsErrorState(
                    message = state.errorMessage,
                    onRetryClick = onRetryClick,
                )
            }

            state.payments.isEmpty() -> {
                PaymentsEmptyState(
                    search = state.search,
                )
            }

            else -> {
                PaymentsList(
                    state = state,
                    onLoadNextPage = onLoadNextPage,
                    onRetryLoadMore = onRetryLoadMore,
                    onPaymentClick = { selectedPayment = it },
                )
            }
        }
    }

    // The receipt bitmap is built only when Save Receipt or Share is pressed, not when the dialog
    // opens. Each button builds its own bitmap from the same inputs. The file name uses the
    // payment id, or the word "payment" when the id is null or blank, so both cases give
    // "Receipt_payment.png".
    selectedPayment?.let { payment ->
        AlertDialog(
            onDismissRequest = { selectedPayment = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val bmp = PaymentReceiptGenerator.generate(
                            businessName = businessName,
                            businessAddress = businessAddress,
                            businessPhone = businessPhone,
                            student = student,
                            payment = payment,
                        )
                        PaymentReceiptActions.saveToGallery(context, bmp, "Receipt_${payment.id?.takeIf { it.isNotBlank() } ?: "payment"}.png")
                        selectedPayment = null
                    },
                ) {
                    Text("Save Receipt")
                }
            },
            dismissButton = {
                Row {
                    // Share and Close sit together in the dismiss slot, so all three actions show
                    // in one row beside Save Receipt.
                    TextButton(
                        onClick = {
                            val bmp = PaymentReceiptGenerator.generate(
                                businessName = businessName,
                                businessAddress = businessAddress,
                                businessPhone = businessPhone,
                                student = student,
                                payment = payment,
                            )
                            PaymentReceiptActions.share(context, bmp, "Receipt_${payment.id?.takeIf { it.isNotBlank() } ?: "payment"}.png")
                            selectedPayment = null
                        },
                    ) {
                        Text("Share")
                    }
                    TextButton(onClick = { selectedPayment = null }) {
                        Text("Close")
                    }
                }
            },
            title = {
                Text("Payment Receipt")
            },
            text = {
                Text("Save or share the receipt for this payment.")
            },
        )
    }
}


/**
 * Shows the payments plus at most one footer. Scrolling near the end triggers onLoadNextPage.
 */
@Composable
private fun PaymentsList(
    state: StudentPaymentsUiState,
    onLoadNextPage: () -> Unit,
    onRetryLoadMore: () -> Unit,
    onPaymentClick: (StudentPaymentDto) -> Unit,
) {
    val listState = rememberLazyListState()

    // The remember keys rebuild the derived state when the payment count or canLoadMore changes,
    // so the lambda reads current values. Inside derivedStateOf, the layoutInfo reads are snapshot
    // state, so the check runs again on every scroll. Readers are only notified when the Boolean
    // result flips.
    val shouldLoadNextPage by remember(
        state.payments.size,
        state.canLoadMore,
        listState,
    ) {
        derivedStateOf {
            if (!state.canLoadMore) {
                false
            } else {
                // Request the next page once the last visible item is within three of the end.
                val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                // totalItemsCount includes any footer item, not just payments. For example, with
                // 20 items and the last visible index at 17, 17 >= 20 - 3 holds and the result is
                // true. The fallback index of 0 counts as the end only when the total is 3 or
                // fewer.
                val total = listState.layoutInfo.totalItemsCount
                total > 0 && lastVisible >= total - 3
            }
        }
    }

    // The effect is keyed on the Boolean value, so onLoadNextPage runs when the value turns true.
    // It does not run again while the value stays true.
    LaunchedEffect(shouldLoadNextPage) {
        if (shouldLoadNextPage) {
            onLoadNextPage()
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(
            start = 16.dp,
            top = 12.dp,
            end = 16.dp,
            bottom = 100.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each card's key is mongoId, or id (empty if null) when mongoId is blank. These keys let
        // the list keep item identity and scroll position as pages are appended.
        items(
            items = state.payments,
            key = { it.mongoId.ifBlank { it.id.orEmpty() } },
        ) { payment ->
            CompactPaymentCard(
                payment = payment,
                onClick = { onPaymentClick(payment) },
            )
        }

        // At most one footer shows, in this priority: loading more, then the load-more error, then
        // end of history. While more pages can load and nothing is in flight or failed, no footer
        // shows.
        if (state.isLoadingMore) {
            item(key = "payments_loading_more") {
                PaymentLoadingMoreFooter()
            }
        } else if (state.loadMoreErrorMessage != null) {
            item(key = "payments_load_more_error") {
                PaymentLoadMoreErrorFooter(
                    message = state.loadMoreErrorMessage,
                    onRetryClick = onRetryLoadMore,
                )
            }
        } else if (!state.canLoadMore) {
            item(key = "payments_end") {
                PaymentEndFooter(totalRecords = state.totalRecords)
            }
        }
    }
}


/**
 * Draws one payment as a tappable card. The title and amount go in the top row; the date and
 * payment method go in the bottom row.
 */
@Composable
private fun CompactPaymentCard(
    payment: StudentPaymentDto,
    onClick: () -> Unit,
) {
    // The title is the first non-blank value after trimming: id, then invoice number, then
    // reference, then "Payment". For example, a blank id with invoice number " INV-7 " shows
    // "INV-7".
    val primaryTitle =
        payment.id?.trim()?.takeIf { it.isNotBlank() }
            ?: payment.invoice?.number?.trim()?.takeIf { it.isNotBlank() }
            ?: payment.reference?.trim()?.takeIf { it.isNotBlank() }
            ?: "Payment"

    // A null, empty or whitespace-only method shows "Not specified".
    val method =
        payment.paymentMethod
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "Not specified"

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = appSurface,
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 1.dp,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 16.dp,
                    vertical = 15.dp,
                ),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) makes the title take the leftover width and ellipsize at one line, so
                // the amount beside it is always laid out at full width.
                Text(
                    text = primaryTitle,
                    modifier = Modifier.weight(1f),
                    color = appTextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                Spacer(modifier = Modifier.size(12.dp))

                // The amount has no weight or overflow setting, so it is measured first and keeps
                // its whole text.
                Text(
                    text = formatCurrency(payment.amount),
                    color = appPrimary,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The date takes the leftover width, which pushes the method to the right edge.
                Text(
                    text = formatPaymentDate(payment.paymentDate),
                    modifier = Modifier.weight(1f),
                    color = appTextSecondary,
                    fontSize = 12.sp,
                )

                Text(
                    text = method,
                    color = appTextPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}


/**
 * Full-screen spinner, shown only for the first load while no payments are held.
 */
@Composable
private fun PaymentsLoadingState() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(
                color = appPrimary,
            )

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = "Loading payments...",
                color = appTextSecondary,
                fontSize = 14.sp,
            )
        }
    }
}


/**
 * Full-screen error with a Retry button that calls the caller's retry callback. It is used only
 * when no payments are held; page errors after the first load go to PaymentLoadMoreErrorFooter
 * instead.
 */
@Composable
private fun PaymentsErrorState(
    message: String,
    onRetryClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // contentDescription is null, so accessibility services skip the icon and read only
            // the texts below it.
            Icon(
                imageVector = Icons.Default.Payments,
                contentDescription = null,
                tint = appDanger,
                modifier = Modifier.size(42.dp),
            )

            Spacer(modifier = Modifier.height(14.dp))

            Text(
                text = "Unable to load payments",
                color = appTextPrimary,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = message,
                color = appTextSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(18.dp))

            Button(
                onClick = onRetryClick,
                colors = ButtonDefaults.buttonColors(
                    containerColor = appPrimary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) {
                Text("Retry")
            }
        }
    }
}

/**
 * The wording depends on whether a search term is set. A blank or whitespace-only search counts as
 * no search and shows the plain "No payments found" text.
 */
@Composable
private fun PaymentsEmptyState(
    search: String,
) {
    // The 100.dp bottom padding matches the list's bottom content padding.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                start = 28.dp,
                top = 28.dp,
                end = 28.dp,
                bottom = 100.dp,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Default.Payments,
                contentDescription = null,
                tint = appPrimary,
                modifier = Modifier.size(44.dp),
            )

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = if (search.isBlank()) {
                    "No payments found"
                } else {
                    "No matching payments"
                },
                color = appTextPrimary,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
            )

            Spacer(modifier = Modifier.height(7.dp))

            Text(
                text = if (search.isBlank()) {
                    "Payment records will appear here."
                } else {
                    "Try another payment ID or invoice."
                },
                color = appTextSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Footer shown while the next page is being fetched, with a 20.dp spinner beside the text.
 */
@Composable
private fun PaymentLoadingMoreFooter() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = appPrimary,
            strokeWidth = 2.dp,
        )

        Spacer(modifier = Modifier.size(10.dp))

        Text(
            text = "Loading more payments...",
            color = appTextSecondary,
            fontSize = 12.sp,
        )
    }
}

/**
 * Footer shown when fetching a further page failed. Its Retry calls onRetryLoadMore, not the
 * full-screen retry, so the loaded payments stay on screen.
 */
@Composable
private fun PaymentLoadMoreErrorFooter(
    message: String,
    onRetryClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = message,
            color = appDanger,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(modifier = Modifier.height(8.dp))

        OutlinedButton(
            onClick = onRetryClick,
        ) {
            Text("Retry")
        }
    }
}

/**
 * Footer shown once no more pages can load. The record count is added only when totalRecords is
 * positive, so zero or negative totals show just the plain text.
 */
@Composable
private fun PaymentEndFooter(
    totalRecords: Int,
) {
    Text(
        text = if (totalRecords > 0) {
            "End of payment history • $totalRecords records"
        } else {
            "End of payment history"
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(18.dp),
        color = appTextSecondary,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * Formats with the en-IN currency locale, giving a rupee sign and Indian digit grouping. Whole
 * amounts drop the decimals; any fractional amount shows exactly two decimals. For example,
 * 150000.0 gives "₹1,50,000" and 1234.5 gives "₹1,234.50". A fresh NumberFormat is made on every
 * call, because the fraction settings depend on the amount.
 */
private fun formatCurrency(amount: Double): String {
    val formatter = NumberFormat.getCurrencyInstance(Locale("en", "IN")).apply {
        // amount % 1.0 is 0.0 only for whole values, including negative ones, since -3.0 % 1.0 is
        // -0.0 and that equals 0.0. Both minimum and maximum are set so the digit count is fixed
        // rather than a range.
        maximumFractionDigits = if (amount % 1.0 == 0.0) 0 else 2
        minimumFractionDigits = if (amount % 1.0 == 0.0) 0 else 2
    }

    return formatter.format(amount)
}

/**
 * Null or blank input returns "Date unavailable". Otherwise the value is parsed as an ISO-8601
 * instant and shown in the device's default time zone as day, short month name and year. The month
 * name follows the default locale.
 */
private fun formatPaymentDate(value: String?): String {
    val rawValue = value?.takeIf { it.isNotBlank() }
        ?: return "Date unavailable"

    return try {
        Instant.parse(rawValue)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("dd MMM yyyy"))
    } catch (_: Exception) {
        // Any text that Instant.parse rejects, such as a date with no time part, falls back to its
        // first ten characters unchanged. Input shorter than ten characters is returned whole.
        rawValue.take(10)
    }
}
