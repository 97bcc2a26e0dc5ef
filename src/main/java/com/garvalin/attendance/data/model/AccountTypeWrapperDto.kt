/*
 * Pairs an optional list of account type names with an optional business account.
 */
package com.garvalin.attendance.data.model

data class AccountTypeWrapperDto(
    val accountTypeName: List<String>?,
    val accountTypeId: BusinessAccountDto?
)
