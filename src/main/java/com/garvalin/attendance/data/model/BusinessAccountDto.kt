/*
 * Maps a business account record read through Gson, with every field nullable so that absent keys
 * leave null.
 */
package com.garvalin.attendance.data.model

import com.google.gson.annotations.SerializedName

data class BusinessAccountDto(
    @SerializedName("_id")
    val id: String?,
    val name: String?,
    val businessName: String?,
    val aboutBusiness: String?,
    val businessEmail: String?,
    val businessPhone: Long?,
    val businessWebsite: String?,
    val address: String?,
    val district: String?,
    val state: String?,
    val businessCountryCode: String?,
    val role: String?,
    val ownerId: String?,
    val gstNumber: String?,
    val gstDeclaration: Boolean?,
    val image: String?
)
