/*
 * Maps a user record from JSON. Only the id is renamed from "_id"; the other keys match the
 * property names, and every field may be null.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class UserDataDto(
    @SerializedName("_id") val id: String?,
    val fullName: String?,
    val phone: Long?,
    val email: String?,
    val position: String?,
    val status: String?,
    val actionRole: String?,
    val countryCode: String?,
    val image: String?,
    val accountType: AccountTypeWrapperDto?,
)
