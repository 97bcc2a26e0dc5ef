/*
 * Login result; message, token and user data may each be null.
 */
package com.garvalin.attendance.data.model

data class LoginResponse(
 val message:String?,
 val token:String?,
 val userData:UserDataDto?
)
