/*
 * Renders the payment-recording form for one student and passes a finished submission to the
 * caller. The screen reads all form state from RecordPaymentViewModel through its uiState flow and
 * sends every user choice back through the view model's handlers, so the composables hold no form
 * data of their own. Only the open or closed state of the two dropdown menus lives in local state.
 * On submit the chosen channel decides whether an offline or an online submission is built, and it
 * reaches the caller's callback only when the view model returns one.
 */
package com.garvalin.attendance.ui.studentdetails.recordpayment

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garvalin.attendance.data.model.StudentDto
import com.garvalin.attendance.ui.theme.appBackground
import com.garvalin.attendance.ui.theme.appDivider
import com.garvalin.attendance.ui.theme.appPrimary
import com.garvalin.attendance.ui.theme.appSurface
import com.garvalin.attendance.ui.theme.appTextPrimary
import com.garvalin.attendance.ui.theme.appTextSecondary

/**
 * Lays out the form as a scaffold with the student header on top, the cancel and submit footer at
 * the bottom and a scrolling list of sections in between; which sections appear depends on the
 * selected payment type and channel. The view model defaults to viewModel(), so it is scoped to
 * the nearest ViewModelStoreOwner unless the caller passes one in.
 */
@Composable
fun RecordPaymentScreen(
    student: StudentDto,
    onCancelClick: () -> Unit,
    onRecordOfflinePayment: (OfflinePaymentSubmission) -> Unit,
    onGenerateOnlineLink: (OnlinePaymentSubmission) -> Unit,
    viewModel: RecordPaymentViewModel = viewModel()
) {
    // The toast below needs the context, so it is captured here during composition because it
    // cannot be read inside the effect.
    val context = LocalContext.current
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // changes during that time show up when the screen returns.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val selectedCourse = uiState.selectedCourse

    // These flags are held with remember rather than in the view model, so a menu that is open
    // closes again when the activity is recreated.
    var courseMenuExpanded by remember { mutableStateOf(false) }
    var paymentTypeMenuExpanded by remember { mutableStateOf(false) }

    // The effect is keyed on the message itself and restarts whenever it changes. A null or blank
    // message shows nothing, and clearError runs only after a toast has been shown.
    LaunchedEffect(uiState.errorMessage) {
        uiState.errorMessage?.takeIf { it.isNotBlank() }?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearError()
        }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = appBackground,
        topBar = {
            RecordPaymentTopBar(
                student = student,
                onBackClick = onCancelClick
            )
        },
        bottomBar = {
            RecordPaymentFooter(
                selectedChannel = uiState.selectedChannel,
                isLoading = uiState.isLoading,
                onCancelClick = onCancelClick,
                onPrimaryClick = {
                    if (uiState.selectedChannel == RecordPaymentChannel.OFFLINE) {
                        // A null result from the view model skips the callback, so the screen
                        // simply stays as it is. Every channel other than OFFLINE takes the online
                        // branch below.
                        viewModel.createOfflineSubmission()?.let(onRecordOfflinePayment)
                    } else {
                        viewModel.createOnlineSubmission()?.let(onGenerateOnlineLink)
                    }
                }
            )
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(appBackground)
                .padding(innerPadding)
                .imePadding(),
            contentPadding = PaddingValues(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Every item has a fixed key, so when the conditional items below appear or disappear
            // the remaining items keep their composition state instead of being matched by
            // position.
            item(key = "student_summary") {
                StudentPaymentSummaryCard(student = student)
            }

            item(key = "course") {
                RecordPaymentSection(title = "Course") {
                    Box {
                        // The course picker is disabled while the course list is empty, and the
                        // label falls back to "Select course" until a course is chosen.
                        RecordPaymentDropdown(
                            text = selectedCourse?.name ?: "Select course",
                            enabled = uiState.courses.isNotEmpty(),
                            onClick = { courseMenuExpanded = true }
                        )

                        // The menu is anchored by sharing the Box with the dropdown field. Picking
                        // a course closes it, and so does a tap outside through onDismissRequest.
                        DropdownMenu(
                            expanded = courseMenuExpanded,
                            onDismissRequest = { courseMenuExpanded = false }
                        ) {
                            uiState.courses.forEach { course ->
                                DropdownMenuItem(
                                    text = {
                                        Column {
                                            Text(text = course.name, color = appTextPrimary)
                                            // A due of zero or less is shown as "No due amount" in
                                            // the secondary colour. A due of 500 is shown as "Due"
                                            // followed by the formatted amount, in the primary
                                            // colour.
                                            Text(
                                                text = if (course.dueAmount > 0) {
                                                    "Due ${formatPaymentCurrency(course.dueAmount)}"
                                                } else {
                                                    "No due amount"
                                                },
                                                color = if (course.dueAmount > 0) appPrimary else appTextSecondary,
                                                fontSize = 11.sp
                                            )
                                        }
                                    },
                                    onClick = {
                                        viewModel.onCourseSelected(course)
                                        courseMenuExpanded = false
                                    }
                                )
                            }
                        }
                    }
                }
            }

            item(key = "payment_type") {
                RecordPaymentSection(title = "Payment type") {
                    Box {
                        RecordPaymentDropdown(
                            text = uiState.selectedPaymentType.label,
                            onClick = { paymentTypeMenuExpanded = true }
                        )

                        // The menu always offers both types, but Collect Fee can be tapped only
                        // when the selected course has a due.
                        DropdownMenu(
                            expanded = paymentTypeMenuExpanded,
                            onDismissRequest = { paymentTypeMenuExpanded = false }
                        ) {
                            DropdownMenuItem(
                                text = {
                                    Column {
                                        // With no due, the label is dimmed to 45% alpha and a hint
                                        // line explains why the item is disabled.
                                        Text(
                                            text = "Collect Fee",
                                            color = if (uiState.selectedCourseHasDue) appTextPrimary else appTextSecondary.copy(alpha = 0.45f)
                                        )
                                        if (!uiState.selectedCourseHasDue) {
                                            Text(
                                                text = "Available only when a due exists",
                                                color = appTextSecondary,
                                                fontSize = 11.sp
                                            )
                                        }
                                    }
                                },
                                enabled = uiState.selectedCourseHasDue,
                                onClick = {
                                    viewModel.onPaymentTypeSelected(RecordPaymentType.COLLECT_FEE)
                                    paymentTypeMenuExpanded = false
                                }
                            )

                            DropdownMenuItem(
                                text = { Text(text = "Other") },
                                onClick = {
                                    viewModel.onPaymentTypeSelected(RecordPaymentType.OTHER)
                                    paymentTypeMenuExpanded = false
                                }
                            )
                        }
                    }
                }
            }

            // selectedCourse is a local val, so the null check smart-casts it and the card can
            // read its fields directly. The due card shows only for Collect Fee with a course
            // chosen.
            if (uiState.selectedPaymentType == RecordPaymentType.COLLECT_FEE && selectedCourse != null) {
                item(key = "due_amount") {
                    DueAmountCard(
                        courseName = selectedCourse.name,
                        dueAmount = selectedCourse.dueAmount
                    )
                }

                if (selectedCourse.pendingFees.isNotEmpty()) {
                    item(key = "fee_selection_title") {
                        Text(text = "Select fees", color = appTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                    items(selectedCourse.pendingFees, key = { it.id }) { fee ->
                        FeeScheduleItem(
                            fee = fee,
                            isSelected = fee.id in uiState.selectedFeeIds,
                            onSelectionChange = { viewModel.onFeeSelected(fee.id, it) }
                        )
                    }
                }
            }

            // The channel choice also controls which submission the footer builds and whether the
            // payment method section appears.
            item(key = "channel") {
                RecordPaymentSection(title = "Payment channel") {
                    PaymentChannelSelector(
                        selectedChannel = uiState.selectedChannel,
                        onChannelSelected = { viewModel.onChannelSelected(it) }
                    )
                }
            }

            // A payment method is asked for only for offline payments, since the online branch
            // never shows this section.
            if (uiState.selectedChannel == RecordPaymentChannel.OFFLINE) {
                item(key = "method") {
                    RecordPaymentSection(title = "Payment method") {
                        PaymentMethodSelector(
                            selectedMethod = uiState.selectedMethod,
                            onMethodSelected = { viewModel.onMethodSelected(it) }
                        )
                    }
                }
            }

            item(key = "amount") {
                RecordPaymentSection(title = "Amount") {
                    // Each keystroke goes straight to onAmountChanged, and the field shows
                    // whatever uiState.amount holds afterwards. Any filtering or formatting of the
                    // amount therefore happens in the view model, and the decimal keyboard only
                    // hints the input type.
                    OutlinedTextField(
                        value = uiState.amount,
                        onValueChange = viewModel::onAmountChanged,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(text = "Enter amount") },
                        prefix = { Text(text = "₹") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        shape = RoundedCornerShape(14.dp),
                        supportingText = {
                            val course = uiState.selectedCourse
                            if (uiState.selectedPaymentType == RecordPaymentType.COLLECT_FEE && course != null) {
                                Text(
                                    text = "Maximum payable: ${formatPaymentCurrency(course.dueAmount)}",
                                    color = appTextSecondary
                                )
                            }
                        },
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = appTextPrimary,
                            unfocusedTextColor = appTextPrimary,
                            focusedContainerColor = appSurface,
                            unfocusedContainerColor = appSurface,
                            cursorColor = appPrimary,
                            focusedBorderColor = appPrimary,
                            unfocusedBorderColor = appDivider,
                            focusedSupportingTextColor = appTextSecondary,
                            unfocusedSupportingTextColor = appTextSecondary,
                            focusedPrefixColor = appTextPrimary,
                            unfocusedPrefixColor = appTextPrimary
                        )
                    )
                }
            }
        }
    }
}

/**
 * Gives every form block the same look: a semibold title above its content, with 7dp between them.
 */
@Composable
private fun RecordPaymentSection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text(text = title, color = appTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}
